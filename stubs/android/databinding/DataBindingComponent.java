// Stand-in for Android data binding's DataBindingComponent (com.android.databinding:library; the served 1.3.1 does not fit the binding classes), written from its callers.
package android.databinding;

/**
 * Passed through to the binding classes' constructors; they bind with the static adapters only,
 * so it has no members.
 */
public interface DataBindingComponent {
}
