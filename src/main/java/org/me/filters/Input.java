/*
 * Restricts and cleans text typed into Android fields. Four ready-made filter arrays cover four
 * cases: letters, digits and dots up to 32 characters; ASCII up to 32; digits up to 5; and
 * letters, digits and spaces up to 16. The two length-aware custom filters work out how much room
 * is left and trim an edit to fit. The digit and letter filters reject a whole edit that holds a
 * bad character and leave length to a LengthFilter. filter and asciiFlter apply the same regex
 * classes to finished strings.
 */
package org.me.filters;

import android.text.InputFilter;
import android.text.Spanned;

import org.me.constant.Constant;

public class Input implements Constant {
	
	public static InputFilter[] DIGIT_LETER_FILTER = new InputFilter[] {new CustomFilter(32)};

	public static InputFilter[] ASCII_FILTER = new InputFilter[] {new CustomAsciiFilter(32)};
	
	public static InputFilter[] PORT_FILTER = new InputFilter[] {new CustomDigitFilter(),
		new InputFilter.LengthFilter(5)};
	
	public static InputFilter[] SPACIAL_FILTER = new InputFilter[] {new CustomLetterFilter(),
		new InputFilter.LengthFilter(16)};
	
	/**
	 * Negated class: it matches every character that is not an ASCII letter, digit or dot, so
	 * replaceAll deletes them.
	 */
	public static final String LETTER_DIGIT = "[^a-zA-Z0-9.]";
	/**
	 * Matches every character above 0x7F, so stripping with it leaves pure ASCII.
	 */
	public static final String ASCII = "[^\\x00-\\x7F]";
	
	public static String filter(String input) {
		
		// The regex already removes spaces, so here trim only matters for other leading or
		// trailing whitespace that survives. Example: "a-b.c!" becomes "ab.c".
		return input.replaceAll(Input.LETTER_DIGIT, "").trim();
	}
	
	public static String asciiFlter(String input) {
		
		// Spaces are ASCII and survive the regex, so trim removes them at the ends. Example: "
		// héllo " becomes "hllo".
		return input.replaceAll(Input.ASCII, "").trim();
	}
	
	public static class CustomFilter implements InputFilter {

	    private final int mMax;
	    
	    public CustomFilter(int max) {

	        mMax = max;
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        
	    	// Room left once the replaced range dend-dstart is counted as freed. Example: mMax 32,
	    	// dest length 30, replacing 2 characters gives keep = 32 - 28 = 4.
	    	int keep = mMax - (dest.length() - (dend - dstart));
	    	boolean valid = valid(source, start, end);
	    	// Stripped copy of the inserted range, used only when the edit is invalid. Example:
	    	// pasting "ab-cd" with keep 3 gives kept "abcd", and "abc" is returned.
	    	final String kept = source.subSequence(start, end).toString().replaceAll(Input.LETTER_DIGIT, "");
	    	
	    	// No room rejects the edit. A valid edit that fits is kept as is. An invalid single
	    	// character is dropped, longer invalid input is stripped within its range and cut to
	    	// keep, and a valid edit that is too long is cut to keep.
	    	return (keep <= 0) ? "" : (keep >= end - start && valid) ? null : 
	    			!valid ? (source.length() == 1) ? "" : kept.substring(0, Math.min(keep, kept.length())) : 
	    				source.subSequence(start, start + keep);
	    }

		private boolean valid(CharSequence source, int start, int end) {
			
		    for (int i = start; i < end; i++) {
		    	
		    	// Character.isLetterOrDigit accepts non-ASCII letters such as é, so an edit with
		    	// them counts as valid and is kept unstripped, while the regex strip would remove
		    	// them.
		    	if (!Character.isLetterOrDigit(source.charAt(i)) && !(source.charAt(i) == '.'))
		    	{
		    		return false;
		    	}
		    }
		    
		    return true;
		}
	}
	
	public static class CustomAsciiFilter implements InputFilter {

	    private final int mMax;
	    
	    public CustomAsciiFilter(int max) {

	        mMax = max;
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        
	    	// Same room calculation as CustomFilter: mMax minus the text that stays outside the
	    	// replaced range.
	    	int keep = mMax - (dest.length() - (dend - dstart));
	    	boolean valid = valid(source, start, end);
	    	final String kept = source.subSequence(start, end).toString().replaceAll(Input.ASCII, "");
	    	
	    	// Same decision chain as CustomFilter, with the ASCII class. The one-character check
	    	// looks at the whole source, not the start..end range.
	    	return (keep <= 0) ? "" : (keep >= end - start && valid) ? null : 
	    			!valid ? (source.length() == 1) ? "" : kept.substring(0, Math.min(keep, kept.length())) : 
	    				source.subSequence(start, start + keep);
	    }

		private boolean valid(CharSequence source, int start, int end) {
			
		    for (int i = start; i < end; i++) {
		    	
		    	// Values above 127 are exactly the characters that the ASCII pattern strips.
		    	if (source.charAt(i) > 127)
		    	{
		    		return false;
		    	}
		    }
		    
		    return true;
		}
	}
	
	public static class CustomDigitFilter implements InputFilter {

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        
	    	// An empty range such as a deletion passes with null. Any non-digit drops the whole
	    	// insertion, so pasting "80a" inserts nothing.
	    	return end > start && !valid(source, start, end) ? "" : null;
	    }

		private boolean valid(CharSequence source, int start, int end) {
			
		    for (int i = start; i < end; i++) {
		    	
		    	if (!Character.isDigit(source.charAt(i)))
		    	{
		    		return false;
		    	}
		    }
		    
		    return true;
		}
	}
	
	public static class CustomLetterFilter implements InputFilter {

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        
	    	return end > start && !valid(source, start, end) ? "" : null;
	    }

		private boolean valid(CharSequence source, int start, int end) {
			
		    for (int i = start; i < end; i++) {
		    	
		    	char character = source.charAt(i);
		    	// isSpaceChar accepts Unicode space separators, so spaces pass. Punctuation makes
		    	// the edit empty.
		    	if (!Character.isLetter(character) && !Character.isDigit(character) && !Character.isSpaceChar(character))
		    	{
		    		return false;
		    	}
		    }
		    
		    return true;
		}
	}
}
