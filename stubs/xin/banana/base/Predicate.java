// Stand-in for the banana base library's Predicate (not served): a yes/no test of one value.
package xin.banana.base;

public interface Predicate<T> {
    boolean test(T t);
}
