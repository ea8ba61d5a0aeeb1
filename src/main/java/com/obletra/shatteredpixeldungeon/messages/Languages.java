package com.obletra.shatteredpixeldungeon.messages;

/**
 * The languages texts can be shown in; each has the locale code of its bundle.
 */
public enum Languages {
	ENGLISH("en"),
	CHINESE("zh"),
	JAPANESE("ja");

	private final String code;

	Languages( String code ){
		this.code = code;
	}

	public String code(){
		return code;
	}
}
