/*
 * Converts values of type A to a raw form B and back.
 */
package com.galvotro.event.util;

public interface Serializer<A, B> {

  public B serialize(A object);

  public A deserialize(B raw);

}
