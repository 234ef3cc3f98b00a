package at.talbeno.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import at.talbeno.db.DatabaseManager;
import at.talbeno.iqdroid.OrderSynchService;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.util.Precision;

public class StringUtils 
{

	
	/**
	 * True for null, empty or blank input. The trim check also covers strings made only of control
	 * characters such as U+0001, which \s does not match but trim removes.
	 */
	public static boolean testEmpty ( String subject )
	{
		return ( ( subject == null ) || ( subject.matches ( "^\\s*$" ) || ( subject.trim().length () == 0 ) ) );
	}
	
	/**
	 * True when both are null, or when a is not null and equals b.
	 */
	public static boolean equalOrBothNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * method checks whether a string has all its characters digits or not
	 * @param str the string to check
	 * @return true if the string is non-empty and consists of digits only
	 */
	public static boolean containsOnlyNumbers(String str) {
		// Character.isDigit also accepts non-ASCII Unicode digits, not only 0-9.
		if(str==null || str.length()==0)
		return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}
	/**
	 * serialize the given object and converts it to byte array
	 * @param obj the object to serialize
	 * @return byte array representing the serialized object
	 * @throws IOException any exception thrown by the underlying OutputStream
	 */
	public static byte[] serialize(Object obj) throws IOException 
	{
	    // obj and everything it references must be Serializable.
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    ObjectOutputStream o = new ObjectOutputStream(b);
	    o.writeObject(obj);
	    return b.toByteArray();
	}

	/**
	 * deserializes the given bytes array
	 * @param bytes the object to deserialize
	 * @return the deserialized object
	 * @throws IOException any of the usual Input/Output related exceptions
	 * @throws ClassNotFoundException class of a serialized object cannot be found.
	 */
	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException 
	{
	    ByteArrayInputStream b = new ByteArrayInputStream(bytes);
	    ObjectInputStream o = new ObjectInputStream(b);
	    // The type of the result comes from the bytes; the caller casts it.
	    return o.readObject();
	}
		
	public static String formatNumber (double number, Context context, String currencyIso)
	{
		String total;
		// currencyIso must be non-null. Example: 3.456 with EUR gives "3,46". The base string
		// follows the default locale.
		if(currencyIso.equals("EUR")){
			total = String.format ("%.2f",number).replace('.', ',');
		}else{
			total = String.format ("%.2f",number);
		}
		return total;
	}
	
	/**
	 * Reads back a time that the local order tables store as String.valueOf(Date), in
	 * Date.toString()'s own format, e.g. "Thu Dec 17 14:16:30 UTC 2026".
	 */
	public static Date parseStoredTime(String text) throws ParseException {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
	}

	/**
	 * Appends a timestamp and the stack trace to the log file, but only when the file is writable;
	 * write errors are printed, not rethrown.
	 */
	public static void appendErrorToFile(Exception e) {
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File (sdCard.getPath() + "/Android/data/SyncLog3.txt");

			if (file!=null && file.canWrite()) {
			 
				try{ 
					file.createNewFile(); 
					Writer out = new BufferedWriter(new FileWriter(file,true ));	 
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = df.format(c.getTime());
					
					out.append("\n"+formattedDate +"  ");
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					e.printStackTrace(printWriter);
					out.append(writer.toString());
					
					out.close();
				
				}
 
				catch(IOException ex){
					ex.printStackTrace();
				}
			}
	}

	public static void startNewService(Context context) {
		Intent passIntent = new Intent(context, OrderSynchService.class);
	    context.startService(passIntent);
		
	}

	public static String formatNumber(Double number, String lang) {
		String no = String.format("%.2f", number);
		// Example: 1234.5 gives "1234,50" for "de"; no grouping separator is added.
		if(lang.equals("de")){
			no = no.replace(".", ",");
		}
		return no;
	}

	public static String formatDate(String lang, String date) {
		String formated = date;
		// Only the separators change and the field order stays, so yyyy-MM-dd becomes yyyy.MM.dd.
		if(lang.equals("de")){
			formated = formated.replace("-", ".");
		}
		return formated;
	}
	
	public static boolean optionEnabled ( String option, Context context)
	{
		boolean optionEnabled = false;
		String optionsAvailable = "";
		Cursor cursor = null;
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		try
		{
			
			dbManager.openDb ();
			String query = "SELECT * FROM configuration_properties WHERE name='options'";
			cursor = dbManager.rawQuery ( query , null );
			// If several rows match, the last one wins.
			while ( cursor.moveToNext () ) 
				optionsAvailable = cursor.getString ( cursor.getColumnIndex ( "value" ) ).trim ();    
			// Entries are compared exactly and case-sensitively; with "a, b" the option "b" does
			// not match " b".
			List<String> optionsList=Arrays.asList(optionsAvailable.split(","));
			// An empty option is never enabled; the finally block still closes the cursor and the
			// database.
			if("".equals(option)){
    			return optionEnabled;
    		}
			for (String opt : optionsList) {
				if(opt.equals(option)){
					optionEnabled=true;
					break;
				}
			}
		}
		catch ( Exception ex )
		{
			// Any failure leaves the result false.
			ex.printStackTrace ();
		}
		finally
		{
			dbManager.closeCursor ( cursor );
			dbManager.closeDb ();
		}
		return optionEnabled;
	}
	
	/**
	 * Returns a string representation of the value rounded to two decimals; EUR and CHF use a comma as decimal separator
	 * @param number the value to format
	 * @return string representation of the rounded value
	 */
	
	public static String formatNumber3Decimal (double number, Context context, String currencyIso)
	{
		// Despite the name, this rounds half up to two places before formatting.
		double totalValue = Precision.round(number,2);
		String total;
			
		if(currencyIso.equals("EUR") || currencyIso.equals("CHF")){
			total = String.format ("%.2f",totalValue).replace('.', ',');
		}else{
			total = String.format ("%.2f",totalValue);
		}
		
		return total;
	}
	
	/**
	 * This method left-pads "str" with whitespaces up to "noOfCharsInStr" characters, or truncates it if longer
	 * @param str string to prepend to
	 * @param noOfCharsInStr total number of characters of the result
	 * @return
	 */	
	
	public static String prependSpaces ( String str, int noOfCharsInStr )
	{
		try
		{
			// Examples: ("42", 5) gives "   42"; ("12345", 3) keeps the left part "123".
			if ( str.length () <= noOfCharsInStr )
			{
				StringBuilder b = new StringBuilder ( str );

				for ( int i = str.length (); i < noOfCharsInStr; i++ )
					b.insert ( 0, ' ' );
			         
				return b.toString ();
			}
			else
			{
				return str.substring(0, noOfCharsInStr);
			}
		}
		catch ( Exception ex )
		{
			// Null input or a negative length ends here and yields "".
			Log.e ( "StringUtils", "prependSpaces() - " + ex.toString () );
			ex.printStackTrace ();
		}

		return "";
	}
	
	/**
	 * This method appends whitespaces to str with total number of characters as noOfCharsInStr
	 * @param str string to append to
	 * @param noOfCharsInStr total number of characters of the result
	 * @return
	 */	
	public static String appendSpaces ( String str, int noOfCharsInStr )
	{
			// Unlike prependSpaces, null input or a negative length throws. ("ab", 4) gives "ab
			// ".
			if ( str.length () <= noOfCharsInStr )
			{
				StringBuilder b = new StringBuilder ( str );

				for ( int i = str.length (); i < noOfCharsInStr; i++ )
					b.append ( ' ' );
			         
				return b.toString ();
			}
			else
			{
				return str.substring(0, noOfCharsInStr);
			}
	}

	/**
	 * Left-pads with ch or truncates: ("7", 3, '0') gives "007".
	 */
	public static String prependChars ( String str, int noOfCharsInStr, char ch)
	{
			if ( str.length () <= noOfCharsInStr )
			{
				StringBuilder b = new StringBuilder ( str );

				for ( int i = str.length (); i < noOfCharsInStr; i++ )
					b.insert ( 0, ch );
			         
				return b.toString ();
			}
			else
			{
				return str.substring(0, noOfCharsInStr);
			}
	}
}
