// Stand-in for the Easemob chat SDK's HanziToPinyin: no pinyin dictionary is here, so it converts nothing: a run of ASCII characters stays one token, any other character (a Chinese one too) is a token of its own text.
package com.easemob.util;

import java.util.ArrayList;

public class HanziToPinyin {

	private static HanziToPinyin instance = new HanziToPinyin();

	public static class Token {

		public String target;

		public Token(String target) {
			this.target = target;
		}
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder ascii = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c < 128) {
				ascii.append(c);
			} else {
				if (ascii.length() > 0) {
					tokens.add(new Token(ascii.toString()));
					ascii.setLength(0);
				}
				tokens.add(new Token(String.valueOf(c)));
			}
		}
		if (ascii.length() > 0) {
			tokens.add(new Token(ascii.toString()));
		}
		return tokens;
	}
}
