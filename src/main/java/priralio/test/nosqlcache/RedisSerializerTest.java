/*
 * Measures how long Kryo takes to serialize lists of one fixed test object, and how many bytes it
 * writes, for list sizes 100 to 2900 in steps of 100. Each list goes through the Serializer
 * interface 500 times. A StopWatch times every call, and the byte counts are summed and printed.
 * One Kryo instance and one preallocated output buffer are shared by every call, so the serializer
 * keeps state between calls and they must run one at a time.
 */
package priralio.test.nosqlcache;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.util.StopWatch;

import org.junit.Test;

public class RedisSerializerTest {
	/**
	 * Fifteen string fields holding the same long string, ten ints and ten floats give each
	 * element a large payload of fixed size.
	 */
	static class TestVO implements Serializable {
		private static final long serialVersionUID = 1L;
		String str1 = "abcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyzabcefghijklmnopqrstuvwxyz";
		String str2 = str1;
		String str3 = str1;
		String str4 = str1;
		String str5 = str1;
		String str6 = str1;
		String str7 = str1;
		String str8 = str1;
		String str9 = str1;
		String str10 = str1;
		String str11 = str1;
		String str12 = str1;
		String str13 = str1;
		String str14 = str1;
		String str15 = str1;
		
		int int1 = 1000000000;
		int int2 = 1000000000;
		int int3 = 1000000000;
		int int4 = 1000000000;
		int int5 = 1000000000;
		int int6 = 1000000000;
		int int7 = 1000000000;
		int int8 = 1000000000;
		int int9 = 1000000000;
		int int10 = 1000000000;
		
		float flt1 = 3.14159265f;
		float flt2 = 3.14159265f;
		float flt3 = 3.14159265f;
		float flt4 = 3.14159265f;
		float flt5 = 3.14159265f;
		float flt6 = 3.14159265f;
		float flt7 = 3.14159265f;
		float flt8 = 3.14159265f;
		float flt9 = 3.14159265f;
		float flt10 = 3.14159265f;
		
	}
	
	private List<TestVO> makeSampleVoList(int size) {
		List<TestVO> smallSet = null;
		smallSet = new ArrayList<TestVO>();
		for (int cnt = 0; cnt < size; cnt++) {
			TestVO newOne = new RedisSerializerTest.TestVO();
			smallSet.add(newOne);
		}
		return smallSet;
	}
	
	/**
	 * bufferSizeTotal adds the output length of all 500 calls on the same list, so it reports the
	 * total bytes produced, not the size of one result.
	 */
	private void testBatchSerialize(List<TestVO> testList, Serializer serializer) {
		int MAX_COUNT = 500;
		
		System.out.println("vo list size:" + testList.size());
		long bufferSizeTotal = 0;
		StopWatch smallsetStopWatch = new StopWatch();
		for (int cnt = 0; cnt < MAX_COUNT; cnt++) {
			smallsetStopWatch.start();
			bufferSizeTotal += serializer.serialize(testList).length;
			smallsetStopWatch.stop();
		}
		System.out.println("buffer memory:" + bufferSizeTotal );
		smallsetStopWatch.printStat();
	}
	
    class KryoSerializer implements Serializer {
    	Kryo kryo = null;
    	Output out = null;
    	
    	public KryoSerializer(Kryo kryoInstance, Output outBuffer) {
        	kryo = kryoInstance;
        	out = outBuffer;
    	}

		@Override
    	public byte[] serialize(List<TestVO> resultSet) {
    		// clear moves the write position back to the start of the shared buffer. Without it,
    		// each call would append after the previous output. toBytes then copies only the bytes
    		// written by this call.
    		out.clear();
    		kryo.writeObject(out, resultSet);
    		out.flush();
    		return out.toBytes();
    	}

		@Override
		public List<TestVO> deserialize(byte[] buffer) {
			Input input = new Input(buffer);
    		return kryo.readObject(input, ArrayList.class);
		}
    }
	
    @Test
    public void testKryTest() {
    	Kryo kryo = new Kryo();
    	// Registering TestVO lets Kryo write a small class id for each element instead of its full
    	// class name.
    	kryo.register(TestVO.class);
    	
    	
		// An Output built on a fixed byte array cannot grow. A list whose serialized form is
		// larger than 3276800 bytes makes writeObject throw, and the catch below turns that into a
		// test failure.
		byte[] buffer = new byte[3276800];
		Output out = new Output(buffer);
		
		KryoSerializer kryoSer = new KryoSerializer(kryo, out); 
		try {
			// vosize runs from 100 to 2900, because 3000 is excluded, which gives 29 list sizes.
			for (int vosize = 100; vosize < 3000; vosize += 100) {
				List<TestVO> testList = makeSampleVoList(vosize);				
				testBatchSerialize(testList, kryoSer);
				
			}
		} catch (Exception e) {
			org.junit.Assert.fail(e.toString());
		}
    	
    }
    
    interface Serializer {
    	public byte[] serialize(List<TestVO> resultSet);
    	
    	public List<TestVO> deserialize(byte[] buffer);
    }
}
