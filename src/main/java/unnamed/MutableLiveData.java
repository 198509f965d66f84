package unnamed;

import androidx.lifecycle.LiveData;

/**
 * Both methods are re-declared public and pass the value straight to the inherited ones.
 */
public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void j(T t) {
        super.j(t);
    }

    @Override
    public void l(T t) {
        super.l(t);
    }
}
