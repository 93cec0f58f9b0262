// Compile-time stand-in for kotlinx-coroutines' ClassValueCtorCache$cache$1, which kotlinc cannot
// resolve by its binary name. Only kotlinc reads this file; javac never compiles it, so the real
// class from kotlinx-coroutines-core-jvm is the one that runs.
package kotlinx.coroutines.internal;

public final class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
    @Override
    protected Object computeValue(Class<?> type) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
