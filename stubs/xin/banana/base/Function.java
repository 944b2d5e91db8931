// Stand-in for the banana base library's Function (not served): a one-argument mapping.
package xin.banana.base;

public interface Function<T, R> {
    R apply(T t);
}
