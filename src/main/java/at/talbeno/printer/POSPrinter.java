package at.talbeno.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Writes ESC/POS commands to a Bluetooth printer over its SPP socket. Output is buffered until
 * flush or close.
 */
public class POSPrinter {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int ESC = 0x1B, GS = 0x1D, FS = 0x1C;
	/** Characters of a line drawn by printLine. */
	private static final int LINE_WIDTH = 42;

	private BluetoothSocket socket;
	private OutputStream out;
	private Charset charset = Charset.forName("IBM437");

	public void connectBtPrinter(String address) throws IOException {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	/** ESC @: resets the printer, which also goes back to code page PC437. */
	public void init() throws IOException {
		write(ESC, '@');
		charset = Charset.forName("IBM437");
	}

	public void println(String text) throws IOException {
		out.write((text + "\n").getBytes(charset));
	}

	/** A full line of the given character. */
	public void printLine(String c) throws IOException {
		println(new String(new char[LINE_WIDTH]).replace("\0", c));
	}

	/** ESC M: 1 is font A, 2 the smaller font B. */
	public void setFont(int font) throws IOException {
		write(ESC, 'M', font - 1);
	}

	/** GS !: 0 is normal height, 1 double height. */
	public void setHeight(int height) throws IOException {
		write(GS, '!', height);
	}

	/** ESC a: "LEFT", "CENTER" or "RIGHT". */
	public void setAlignment(String alignment) throws IOException {
		write(ESC, 'a', alignment.equals("CENTER") ? 1 : alignment.equals("RIGHT") ? 2 : 0);
	}

	/** ESC t: code page "PC437" or "PC850"; the text that follows is encoded in it. */
	public void setEncoding(String encoding) throws IOException {
		write(ESC, 't', encoding.equals("PC850") ? 2 : 0);
		charset = Charset.forName(encoding.replace("PC", "IBM"));
	}

	/** ESC d: feeds the given number of lines. */
	public void feed(int lines) throws IOException {
		write(ESC, 'd', lines);
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** GS V B: feeds to the cutter and cuts. */
	public void cut() throws IOException {
		write(GS, 'V', 'B', 0);
	}

	/**
	 * ESC p m t1 t2: pulses the cash drawer; pin and time are sent as the characters given
	 * ("0", "0": pin 2, 96 ms on and off).
	 */
	public void pulse(String pin, String time) throws IOException {
		write(ESC, 'p');
		out.write((pin + time + time).getBytes(charset));
	}

	/** GS v 0: the bitmap as a raster image, a pixel darker than mid grey printing black. */
	public void printBitmap(Bitmap bitmap) throws IOException {
		int width = bitmap.getWidth(), height = bitmap.getHeight(), bytes = (width + 7) / 8;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		write(GS, 'v', '0', 0, bytes % 256, bytes / 256, height % 256, height / 256);
		byte[] raster = new byte[bytes * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (Color.red(p) + Color.green(p) + Color.blue(p) < 384) {
				raster[i / width * bytes + i % width / 8] |= 0x80 >> (i % width % 8);
			}
		}
		out.write(raster);
	}

	/** FS p 1 0: the logo stored in the printer. */
	public void printLogo() throws IOException {
		write(FS, 'p', 1, 0);
	}

	/** GS k 67 n: an EAN-13 barcode of the 12 or 13 digits. */
	public void printEAN13(String number) throws IOException {
		write(GS, 'k', 67, number.length());
		out.write(number.getBytes(charset));
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
		}
		if (socket != null) {
			socket.close();
		}
	}

	private void write(int... bytes) throws IOException {
		for (int b : bytes) {
			out.write(b);
		}
	}
}
