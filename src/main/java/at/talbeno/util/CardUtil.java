package at.talbeno.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import at.talbeno.dto.CashRegisterSecurity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class CardUtil {

	/**
	 * The receipt's machine-readable code as a QR bitmap of size x size pixels, or null without
	 * data: the plain data string, then "_" and the signature of the compact JWS in Base64.
	 */
	public static Bitmap getQRCode(CashRegisterSecurity security, int size) {
		if (security == null || security.plainDataString == null || security.jwsCompact == null) {
			return null;
		}
		String[] jws = security.jwsCompact.split("\\.");
		String code = security.plainDataString + "_" + Base64.encodeToString(
				Base64.decode(jws[jws.length - 1], Base64.URL_SAFE), Base64.NO_WRAP);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			return null;
		}
	}
}
