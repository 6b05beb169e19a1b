package pl.net.vallato.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.logging.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Utils
{
	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Utility method to read all data from inpustream.
     *
     * @param stream stream to read
     * @return string data read
     */
    public static String readStream(InputStream stream) {
        // The "\\A" delimiter matches only at input start, so one token holds the whole stream; an
        // empty stream gives "".
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Utility method to decompress gzip to text.
     * 
     * @param compressed gzip data as byte[]
     * @return decompressed string
     */
    public static String gunzip(byte[] compressed) {
    	String string = "";
    	try (GZIPInputStream gis = new GZIPInputStream(
			                              new ByteArrayInputStream(compressed));
			 
			BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"))) {
			
			char[] buffer = new char[1024];
			int len;
			while ((len=bf.read(buffer))!=-1) {
			  // String concatenation in a loop copies the result each pass, so cost grows
			  // quadratically with the text's length.
			  string = string + new String(buffer, 0, len);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}    
		return string;
	}

    /**
     * Gets application version code based on package information.
     *
     * @param context that can be used to retrieve the package manager
     * @return version code from the manifest
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (NameNotFoundException e) {
            // NameNotFoundException for the app's own package is treated as unrecoverable and
            // rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets application version name based on package information.
     *
     * @param context that can be used to retrieve the package manager
     * @return version name from the manifest
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Gets unique device identification number.
     * 
     * @param context application context
     * @return device identification number
     */
    @SuppressLint("DefaultLocale") 
    public static String getAndroidId(Context context) {
    	String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        return md5(android_id).toUpperCase();
    }
    
    /**
     * Gets number of application runs counter value.
     * 
     * @param context application context
     * @return number of application runs
     */
    public static int getRunCount(Context context) {
    	// The preferences file and key share the name "run_count". Defaults to 0 before anything is
    	// stored.
    	return context.getSharedPreferences("run_count", Context.MODE_PRIVATE).getInt("run_count", 0);
    }
    
    /**
     * Gets number of ad request counter value.
     * 
     * @param context application context
     * @return number of ad requests
     */
    public static int getAdCount(Context context) {
    	return context.getSharedPreferences("ad_count", Context.MODE_PRIVATE).getInt("ad_count", 0);
    }
    
    /**
     * Advances the ad counter modulo the given period and stores it.
     * 
     * @param context application context
     * @param trigger counter period
     * @return true when the counter wrapped back to zero
     */
    public static boolean shouldShowAd(Context context, int trigger) {
    	int state = (getAdCount(context) + 1) % trigger;
    	setAdCount(context, state);
    	return (state == 0);
    }

    /**
     * Returns country code based on network information.
     *
     * @param context application context
     * @return country code
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm.getSimCountryIso();
            if (code != null && code.length() == 2) {
                // SIM country code is available
                return code.toLowerCase(Locale.US);
            }
            // Network country is skipped on CDMA phones.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                code = tm.getNetworkCountryIso();
                if (code != null && code.length() == 2) {
                    // network country code is available
                    return code.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Calculates md5 value depending on given input.
     * 
     * @param s input value
     * @return md5 hash based on input
     */
    public static String md5(String s) {
        String md5String = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a".
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            md5String = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
            md5String = "";
        }
        return md5String;
    }

    /**
     * Compares times as HHMM integers, so 14:05 becomes 1405. When endHour < startHour the window
     * wraps past midnight: 22 and 6 match 22:00 to 06:00. When the hours are equal the result is
     * always false. The end bound matches to the minute, so endHour 6 still includes 06:00.
     */
    public static boolean isInTimeWindow(int startHour, int endHour)
    {
    	Logger.debug("fromHour: " + startHour);
    	Logger.debug("toHour: " + endHour);
    	int fromTime = startHour * 100;
		int toTime = endHour * 100;

		final Date date = new Date();
    	final Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	
    	Logger.debug("Teraz:" + calendar.get(Calendar.HOUR_OF_DAY));
    	
    	int nowTime = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE); 
    	
    	boolean inTimeWindow = (((toTime > fromTime) && ( nowTime >= fromTime) && (nowTime <= toTime)) ||
    							((toTime < fromTime) && ( nowTime >= fromTime || nowTime <= toTime)));
    	
		if (inTimeWindow)
			Logger.debug("Odpowiednia pora");
		else 
			Logger.debug("Zła pora");
    	
    	return inTimeWindow;	
    }
    
    /**
     * Reads raw resource as String.
     * 
     * @param resources_id raw resource id
     * @param context application context
     * @return data
     */
    public static String readRawResource(int resources_id, Context context) {
		// Read from the /res/raw directory and return a string
		InputStream inputStream = context.getResources().openRawResource(resources_id);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		char[] buffer = new char[1024];
		int len;
		StringBuilder text = new StringBuilder();

		try (buffreader) {
			while ((len = buffreader.read(buffer)) != -1) {
				text.append(buffer, 0, len);
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
    
    /**
     * Sets number of application runs counter value.
     * 
     * @param context application context
     * @param count number of application runs
     */
    public static void setRunCount(Context context, int count) {
    	SharedPreferences settings = context.getSharedPreferences("run_count", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("run_count", count);
    	// apply writes asynchronously, so a read straight after sees the in-memory value, but the
    	// value may not yet be on disk.
    	editor.apply();
    }
    
    /**
     * Sets number of ad request counter value.
     * 
     * @param context application context
     * @param count number of ad requests
     */
    public static void setAdCount(Context context, int count) {
    	SharedPreferences settings = context.getSharedPreferences("ad_count", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("ad_count", count);
    	editor.apply();
    }
    
    /**
     * Extracts digits from String and parses it to integer.
     * 
     * @param str string with digits
     * @return integer value of digits
     */
    public static int parseDigits(String str) {
    	return Integer.parseInt(str.replaceAll("[\\D]", ""));
    }
    
    // Reads the last number on the second line of /proc/meminfo (MemFree), in MB
    public static double getFreeMemoryMb() {
    	double ret = -1.0D;
    	try {
    		RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
    		reader.readLine(); // MemTotal
    		String load = reader.readLine();
    		Pattern p = Pattern.compile("(\\d+)");
    		Matcher m = p.matcher(load);
    		String value = "";
    		while (m.find()) {
    			value = m.group(1);
    		}
    		reader.close();
    		ret = Double.parseDouble(value);
    		ret /= 1024D;
    	}
    	catch (IOException ex) {
    		ex.printStackTrace();
    	}
    	return ret;
    }
    
    public static double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
        // Reads a double stored as its raw long bits; the value must have been written with
        // Double.doubleToLongBits under the same key.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }
    
    /**
     * Order follows HashMap iteration, so it is unspecified. Null values become "key=". An empty
     * map gives "".
     */
    public static String buildQueryString(HashMap<String, String> map) throws UnsupportedEncodingException {
    	boolean first = true;
    	StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (first) first = false;
            else sb.append("&");
            
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            if (entry.getValue() != null) {
            	sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } else sb.append(URLEncoder.encode("", "UTF-8")); 
        }
        return sb.toString();
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Scales image up / down, using {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)}.
     * @param b         src bitmap
     * @param newSize   size for biggest dimension
     * @param filter    whether to use filtering, see {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)}
     * @return scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap b, float newSize, boolean filter) {
        // Uses the smaller ratio so the larger side becomes newSize and the aspect ratio is kept:
        // 200x100 with newSize 50 gives 50x25.
        float scale = Math.min(newSize / b.getWidth(), newSize / b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * scale), Math.round(b.getHeight() * scale), filter);
    }

    /**
     * Shows standard Alert dialog with given message.
     * 
     * @param ctx context
     * @param message message to be shown
     */
    public static void showMessage(Context ctx, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage(message);
        alertDialog.setNeutralButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Checks if given service is currently running.
     * 
     * @param context context
     * @param cls service class to be checked 
     * @return information if service is currently running
     */
	public static boolean isServiceRunning(Context context, Class<?> cls)
	{
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match is on fully qualified class
		// name only.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (cls.getName().equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
