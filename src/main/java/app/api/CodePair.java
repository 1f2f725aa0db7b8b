/*
 * Serializable value tying an index to a code and a label.
 */
package app.api;

import java.io.Serializable;

public class CodePair implements Serializable {

	private static final long serialVersionUID = 1L;

	public CodePair() {
		index = -1;
		code = null;
		label = null;
	}
	
	public CodePair(int index, String code, String label) {
		this.index = index;
		this.code = code;
		this.label = label;
	}

	public int index;
	public String code;
	public String label;
	
	/**
	 * Precondition: this pair's code and label must be non-null, because equals is called on them;
	 * the no-arg constructor leaves both null. The index is not compared.
	 */
	public boolean matches(String code, String label) {
		return this.code.equals(code) && this.label.equals(label);
	}
}
