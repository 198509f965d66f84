package unnamed;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

  /**
   * An implementation of {@link Provider} using a given {@link ComponentRegistrar}.
   */
  public final class ComponentRegistrarProvider implements Provider {

    public final ComponentRegistrar registrar;

    public ComponentRegistrarProvider(ComponentRegistrar registrar) {
      this.registrar = registrar;
    }

    /**
     * Every get() hands the same registrar from the constructor to the builder call, then returns
     * that same instance.
     */
    @Override
    public final Object get() {
      ComponentRegistrar registrar = this.registrar;
      ComponentRuntime.Builder.a(registrar);
      return registrar;
    }
  }
