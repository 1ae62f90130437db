/*
 * Converts cache values to and from byte arrays. Strings use UTF-8, and longs use 8 big-endian
 * bytes or, for Redis, decimal text. Booleans use one byte, and VersionUpdateCheckKey objects and
 * lists go through Kryo with class information written first. Most failures are wrapped in
 * DataCorruptionException with the common cast code. Each Kryo method builds its own Kryo with the
 * same two registrations in the same order, so bytes written by one are readable by another.
 */
package priralio.nosqlcache.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.VersionUpdateCheckKey;
import priralio.nosqlcache.exceptions.DataCorruptionException;
import priralio.nosqlcache.exceptions.NosqlCacheException;
import priralio.nosqlcache.log.CLogger;

import org.slf4j.Logger;

/**
 * Cache가 지원하는 데이터형식을 바이트으로 변환하는 클래스<br>
 * 지원 데이터 형식
 * Long, String, boolean, VersionUpdateCheckKey, List
 */
public class TypeConverter {
	static final Logger gLogger = CLogger.getLogger(TypeConverter.class);
	
	/**
	 * 64*1024*1024*2 is 134,217,728 bytes (128 MiB). Output starts at 512 bytes and grows up to
	 * this cap; Kryo throws when a value needs more.
	 */
	static final int gOutputMaxBufferSize = 64*1024*1024*2;
	static final int gOutputInitialBufferSize = 512;
	
	//String
	public static byte[] toBytes(String str) throws NosqlCacheException {
		try {
			return str.getBytes("utf-8");
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 is a charset every JVM must support, so this path is not expected in practice.
			throw new DataCorruptionException(uee, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	/**
	 * 변환 실패 시 예외 대신 null을 반환
	 * @param str
	 * @return byte[]
	 */
	public static byte[] toBytesWithoutException(String str) {
		try {
			return str.getBytes("utf-8");
		} catch (UnsupportedEncodingException uee) {
			gLogger.error("Not Supported in UTF-8", uee);
		}
		return null;
	}
	
	public static String toString(byte[] value) throws NosqlCacheException {
		try {
			return new String(value, "utf-8");
		} catch (UnsupportedEncodingException uee) {
			throw new DataCorruptionException(uee, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	//long
	public static byte[] toBytes(long value) throws NosqlCacheException {
		try {
			// ByteBuffer is big-endian by default, so 1 becomes seven zero bytes followed by 01.
			return ByteBuffer.allocate(8).putLong(value).array();
		} catch (Exception e) {
			throw new DataCorruptionException(e, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	public static long toLong(byte[] value) throws NosqlCacheException {
		try {
			// Reads the first 8 bytes and ignores any extra. Fewer than 8 throws
			// BufferUnderflowException, which is wrapped here.
			return ByteBuffer.wrap(value).getLong();	
		} catch (Exception e) {
			throw new DataCorruptionException(e, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	//Redis용 long 값은 문자열 형식의 바이트로 저장
	public static byte[] toRedisBytes(long value) throws NosqlCacheException {
		try {
			// 42 is stored as the two text bytes "42", not as 8 binary bytes.
			String str = String.valueOf(value);
			return str.getBytes("utf-8");
		} catch (Exception e) {
			throw new DataCorruptionException(e, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	//Redis용 long 값은 문자열 형식의 바이트에서 읽음
	public static long toRedisLong(byte[] value) throws NosqlCacheException {
		try {
			// Non-numeric text makes parseLong throw, and the catch wraps that in
			// DataCorruptionException.
			return Long.parseLong(TypeConverter.toString(value));
		} catch (Exception e) {
			throw new DataCorruptionException(e, DataCorruptionException.ECODE_COMMON_CAST_EXCEPTION, new String[0]);
		}
	}
	
	//boolean
	final static byte[] TRUE_BYTE = {(byte)1};
	final static byte[] FALSE_BYTE = {(byte)0};
	
	public static byte[] toBytes(boolean value) {
		// Returns the same shared array on every call, so callers must not modify it.
		return value ? TRUE_BYTE : FALSE_BYTE;
	}
	
	public static boolean toBoolean(byte[] value) {
		// null reads as false; only the first byte is read, and an empty array throws
		// ArrayIndexOutOfBoundsException, which is not caught.
		return (null != value && 0 != value[0]);
	}
	
	//VersionUpdateCheckKey
	static Kryo kryo = new Kryo();
	static {
		kryo.register(VersionUpdateCheckKey.class);
		kryo.register(ArrayList.class);
	}

	public static byte[] toBytes(VersionUpdateCheckKey versions) {
		Kryo kryo = new Kryo();
		kryo.register(VersionUpdateCheckKey.class);
		kryo.register(ArrayList.class);
		Output out = new Output(gOutputInitialBufferSize, gOutputMaxBufferSize);
		// writeClassAndObject records the class, so readClassAndObject can rebuild the object
		// without the caller naming a type.
		kryo.writeClassAndObject(out, versions);
		out.flush();
		// Returns only the bytes written, not the whole buffer.
		return out.toBytes();
	}
	
	public  static VersionUpdateCheckKey toVersionUpdateCheckKey(byte[] value) {
		Kryo kryo = new Kryo();
		kryo.register(VersionUpdateCheckKey.class);
		kryo.register(ArrayList.class);
		Input input = new Input(value);
		// The cast throws ClassCastException if the bytes held another type.
		return (VersionUpdateCheckKey) kryo.readClassAndObject(input);
	}
	
	//Results
	public static byte[] toBytes(List results) {
		Kryo kryo = new Kryo();
		kryo.register(VersionUpdateCheckKey.class);
		kryo.register(ArrayList.class);
		Output out = new Output(gOutputInitialBufferSize, gOutputMaxBufferSize);
		kryo.writeClassAndObject(out, results);
		out.flush();
		return out.toBytes();
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(byte[] results) {
		
		Kryo kryo = new Kryo();
		kryo.register(VersionUpdateCheckKey.class);
		kryo.register(ArrayList.class);
		Input input = new Input(results);
		// The cast is unchecked: element types are not verified here and only fail later when
		// elements are used.
		return (List<T>)kryo.readClassAndObject(input);
	}

	
	/**
	 * Compares byte for byte. Two nulls are equal, one null is unequal, and different lengths
	 * return at once.
	 */
	public static boolean isSameResultSet(byte[] results1, byte[] results2) {
		if (null == results1 && null == results2) {
			return true;
		} else if (null != results1 && null == results2) {
			return false;
		} else if (null == results1 && null != results2) {
			return false;
		}

		if (results1.length != results2.length) {
			return false;
		}


		boolean isSame = true;
		int cnt = 0;
		// The loop stops at the first differing byte.
		while(isSame && cnt < results1.length) {
			if (results1[cnt] != results2[cnt]) {
				isSame = false;
			}
			cnt++;
		}
		return isSame;
	}
}
