/*
 * Checks that TypeConverter round-trips a long through bytes, treats serialized lists of the same
 * element class as the same result set and lists of different classes as different, and
 * deserializes lists whose elements keep their class. Two fixed sample classes, each built ten
 * times, supply the serialized lists. A main method reads serialized bytes back from a fixed local
 * file and prints the items.
 */
package priralio.test.nosqlcache.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import priralio.nosqlcache.util.TypeConverter;

import org.junit.Assert;
import org.junit.Test;

public class TypeConverterTest {

	@Test
	public void testLongConvert() throws Exception {
		// Math.random() lies in [0, 1), so the sample is a long from 0 to 99,999,999, and the
		// round trip must return it unchanged.
		long sample = (long) (Math.random() * 100000000);
		byte[] convertedBytes = TypeConverter.toBytes(sample);
		long sample2 = TypeConverter.toLong(convertedBytes);
		
		Assert.assertTrue(sample == sample2);
	}
	
    static class TestClass {
        public long longValue = 10593;
        public String abc = "abc";
        @Override
        public int hashCode() {
            // A constant hash code makes every instance hash alike, so the ten list elements
            // differ only by object identity.
            return 1;
        }
    }

    static class TestOtherClass {
        public String abc = "cde";
        public long longValue = 10591;
        public int intValue = 10;
        @Override
        public int hashCode() {
            return 2;
        }
    }	
	
    /**
     * The number of elements placed in each generated list, so each serialized result set holds
     * ten objects.
     */
    public static int RESULTSET_COUNT = 10;

    public byte[] getDefaultResultSet() {
        List<TestClass> list = new ArrayList<TestClass>();

        for (int cnt = 0; cnt < RESULTSET_COUNT; cnt++) {
            list.add(new TestClass());
        }

        return TypeConverter.toBytes(list);
    }

    public byte[] getOtherResultSet() {
        List<TestOtherClass> list = new ArrayList<TestOtherClass>();

        for (int cnt = 0; cnt < RESULTSET_COUNT; cnt++) {
            list.add(new TestOtherClass());
        }

        return TypeConverter.toBytes(list);
    }

    @Test
    public void testEqualityBetweenList() {
        byte[] default1 = getDefaultResultSet();
        byte[] default2 = getDefaultResultSet();
        byte[] other1 = getOtherResultSet();
        byte[] other2 = getOtherResultSet();

        // Two separately built lists of the same class must compare as the same result set, and
        // lists of the two different classes must not.
        Assert.assertTrue(TypeConverter.isSameResultSet(default1, default2));
        Assert.assertTrue(!TypeConverter.isSameResultSet(default1, other1));
        Assert.assertTrue(!TypeConverter.isSameResultSet(default2, other1));
        Assert.assertTrue(TypeConverter.isSameResultSet(other1, other2));
    }

    @Test
    public void testListElementCastingTest() {
        byte[] default1 = getDefaultResultSet();
        byte[] default2 = getOtherResultSet();

        // toList is generic, so the element type comes from the assignment target; checkVersion
        // then checks the real runtime class.
        List<TestClass> list1 = TypeConverter.toList(default1);
        List<TestOtherClass> list2 = TypeConverter.toList(default2);

        checkVersion(list1, TestClass.class);
        checkVersion(list2, TestOtherClass.class);
    }

    /**
     * The catch handles Exception only; a failing assertTrue throws an AssertionError, an Error,
     * which passes through and fails the test, while an empty list's IndexOutOfBoundsException is
     * printed and ignored.
     */
    public <T> boolean checkVersion(List<T> list, Class<T> clazz) {
        try {
            Assert.assertTrue(list.get(0).getClass().equals(clazz));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The result is always true, whatever the check found.
        return true;
    }

	public static void main(String[] args) throws IOException {
		TypeConverterTest test = new TypeConverterTest();
		List<TestClass> list = test.getTestClass();
		
		for(TestClass item : list) {
			System.out.println(item);
		}
	}
    
	/**
	 * Writes the ten-element serialized list to the file that getTestClass reads back.
	 */
	private void saveTestClass() throws IOException {
		byte[] default1 = getDefaultResultSet();
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream("C:\\data\\nosql\\nosql_comm\\serial.bin");
			fos.write(default1);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
    
	private<T> List<T>getTestClass() throws IOException {
		List<T> list = null;
		
		FileInputStream fis = null;
		byte[] buffer = new byte[4096];
		
		try {
			fis = new FileInputStream("C:\\data\\nosql\\nosql_comm\\serial.bin");
			// One read fills at most the 4096-byte buffer, and the whole buffer, including any
			// unfilled tail, is handed to toList.
			fis.read(buffer);
			
			list = TypeConverter.toList(buffer); 
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		
		return list;
	}
	
}
