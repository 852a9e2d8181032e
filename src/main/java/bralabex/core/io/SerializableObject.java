/*
 * Callbacks a marshaller invokes on an object before and after writing it, and after reading it
 * back.
 */
package bralabex.core.io;

/**
 * Hooks called around marshalling and unmarshalling of an object.
 */
public interface SerializableObject {
	void preMarshal();

	void postMarshal();

	void postUnmarshal();
}
