package unnamed;

import com.google.firebase.components.ComponentRegistrar;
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
     * Every get() returns the registrar from the constructor.
     */
    @Override
    public final Object get() {
      return registrar;
    }
  }
