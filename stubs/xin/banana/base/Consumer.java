// Stand-in for the banana base library's Consumer (not served): takes one value.
package xin.banana.base;

public interface Consumer<T> {
    void accept(T t);
}
