package com.dortevex.android.utilslib;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseArray that can be serialized: its keys and values are written in key order, so the
 * values must be Serializable themselves.
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializableSparseArray(int initialCapacity) {
		super(initialCapacity);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeInt(keyAt(i));
			out.writeObject(valueAt(i));
		}
	}

	/**
	 * SparseArray's own no-argument constructor has already built an empty array here.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			append(in.readInt(), (E) in.readObject());
		}
	}
}
