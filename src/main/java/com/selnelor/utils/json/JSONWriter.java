package com.selnelor.utils.json;

import java.io.StringWriter;

/**
 * StringWriter that pretty-prints JSON by breaking lines and indenting with
 * tabs around brackets, braces and commas.
 */
public class JSONWriter extends StringWriter {
	
	private int indent = 0;
	
	public JSONWriter() {
		super();
	}

	@Override
	public void write(int c) {
		if (((char) c == '[') || ((char) c == '{')) {
			super.write(c);
			super.write('\n');
			indent++;
			writeIndentation();
			
			return;
		} else if(((char) c == ',')) {
			super.write(c);
			super.write('\n');
			writeIndentation();
			
			return;
		} else if (((char) c == ']') || ((char) c == '}')) {
			super.write('\n');
			indent--;
			writeIndentation();
			super.write(c);
			return;
		} else {
			super.write(c);
		}
		
	}
	
	private void writeIndentation() {
		for(int i = 0; i < indent; i++) {
			super.write("\t");
		}
	}

}
