// Stand-in for the banana base library's Supplier (not served): gives a value on each call.
package xin.banana.base;

public interface Supplier<T> {
    T get();
}
