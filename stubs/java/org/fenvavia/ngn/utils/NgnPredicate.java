// Stand-in for the SIP/IMS stack library (its utilities), written from the app's callers.
package org.fenvavia.ngn.utils;

public interface NgnPredicate<T> {
    boolean apply(T object);
}
