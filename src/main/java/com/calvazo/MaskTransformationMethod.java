/*
 * Shows text with its first six characters as typed and every later character as an asterisk,
 * while length and subSequence pass through to the source unchanged. Example: A123456789 displays
 * as A12345****.
 */
package com.calvazo;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public final class MaskTransformationMethod extends PasswordTransformationMethod
{
	@Override
	public final CharSequence getTransformation(CharSequence source, View view)
	{
		return new MaskedCharSequence(source);
	}

	final class MaskedCharSequence implements CharSequence
	{
		private CharSequence source;

		public MaskedCharSequence(CharSequence source)
		{
			this.source = source;
		}

		@Override
		public final char charAt(int index)
		{
			if(index > 5)
			{
				return '*';
			}
			return source.charAt(index);
		}

		@Override
		public final int length()
		{
			return source.length();
		}

		@Override
		public final CharSequence subSequence(int start, int end)
		{
			return source.subSequence(start, end);
		}
	}
}
