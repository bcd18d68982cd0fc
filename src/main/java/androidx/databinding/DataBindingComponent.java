package androidx.databinding;

/**
 * The binding component the Impl constructors take. The app's binding adapters are all static, so
 * it declares nothing.
 */
public interface DataBindingComponent {
}
