/*
 * Returns a new object from the bundled language-identification package on every call, ignoring
 * its argument.
 */
package app.mlkit;

import v3.e_2;
import v3.h_2;

/**
 * 建立內建語言識別元件的工廠。
 */
public final class LanguageIdServiceFactory implements h_2
{
	@Override
	public final Object a(final e_2 componentContext)
	{
		return new com.google.mlkit.nl.languageid.bundled.internal.a_2();
	}
}
