// Stand-in for androidx.lifecycle (not served here): the marker of a lifecycle observer.
package androidx.lifecycle;

public interface LifecycleObserver {
}
