/*
 * Times four ways of reading and writing one HBase row: a table taken from the shared connection
 * factory, an HTablePool, a fresh HConnection per cycle, and the Thrift gateway. All four sit
 * behind one lifecycle interface. The driver calls createPool once. It then runs a number of timed
 * cycles, each doing getConnection, one put, ten gets and releaseConnection. Afterwards it
 * reconnects once, untimed, to delete the test row and destroy the pool. Each implementation keeps
 * its handle in instance fields, so getConnection must come before the data calls and before
 * releaseConnection.
 */
package priralio.test.nosqlcache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import priralio.nosqlcache.conf.Configuration;
import priralio.nosqlcache.hbase.HBaseConnectionPool;
import priralio.nosqlcache.util.StopWatch;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.thrift.generated.Hbase;
import org.apache.hadoop.hbase.thrift.generated.Mutation;
import org.apache.hadoop.hbase.thrift.generated.TCell;
import org.apache.hadoop.hbase.thrift.generated.TRowResult;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class testHbaseConnection {

	/**
	 * Payload written unchanged into both test columns by every scenario, so each put sends the
	 * same bytes.
	 */
	static String queryResult1 = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
	/**
	 * Encoded once when the class loads, so the timed loops do not pay for the string conversion.
	 */
	static byte[] byteQueryResult1 = bytes(queryResult1);
	static String testKey = "D^TEST_ROW_KEY";
	static byte[] byteRowKey = bytes(testKey);
	static String TEST_TABLE_NAME = "HDTV_CACHE";
	/**
	 * Each timed cycle does this many gets after AVERAGE_PUT_TIMES_IN_CACHE_PROCESS puts, giving
	 * ten reads per write.
	 */
	static int AVERAGE_SELECT_TIMES_IN_CACHE_PROCESS = 10;
	static int AVERAGE_PUT_TIMES_IN_CACHE_PROCESS = 1;


	/**
	 * Encodes as UTF-8. On UnsupportedEncodingException it prints the trace and returns null, but
	 * every JVM supports UTF-8.
	 */
	private static byte[] bytes(String s) {
		byte[] res = null;
		try {
			res = s.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return res;
	}

	/**
	 * Wraps without copying, so the buffer shares the array; the Thrift client takes ByteBuffer
	 * arguments.
	 */
	private static ByteBuffer toBuffer(byte[] data) {
		return ByteBuffer.wrap(data);
	}

	/**
	 * Call order used by the driver: createPool once, then getConnection, data calls and
	 * releaseConnection per cycle, and destroyPool last.
	 */
	static interface HBasePerformanceTest {
		public void createPool();
		public Object getConnection();
		public void putTestData();
		public void getTestData();
		public void clearTestData();
		public void releaseConnection();
		public void destroyPool();
	}

	/**
	 * Asks the shared connection factory for a table on each cycle and closes it on release; it
	 * keeps no pool of its own.
	 */
	static class HTableTest implements HBasePerformanceTest {

		HTable table = null;

		public HTableTest() {
			// nop
		}

		public void createPool() {
			// nop
		}

		public Object getConnection() {
			try {
				table = HBaseConnectionPool.getConnectionFactory().getTable(TEST_TABLE_NAME);
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			return table;
		}

		public void putTestData() {
			Put put;
			try {
					put = new Put(byteRowKey);
					// Both columns go into one Put, so a write costs a single table.put call.
					put.add(bytes("cf1"), bytes("ci"), byteQueryResult1);
					put.add(bytes("cf1"), bytes("cv"), byteQueryResult1);
					table.put(put);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void clearTestData() {
			Delete delete;
			try {
				delete = new Delete(byteRowKey);
				// A Delete built from the row key alone removes the whole row, both columns
				// included.
				table.delete(delete);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads both columns of the test row through a single Get, then looks each value up in the
		 * cf1 family map. Any failure is printed, not thrown.
		 */
		public void getTestData() {
			try {
				Get cache = new Get(byteRowKey);
				cache.addColumn(bytes("cf1"), bytes("ci"));
				cache.addColumn(bytes("cf1"), bytes("cv"));
				Result cacheResult = table.get(cache);
				NavigableMap<byte[], byte[]> resultColumns = cacheResult.getFamilyMap(bytes("cf1"));
				byte[] ciValue = resultColumns.get(bytes("ci"));
				byte[] cvValue = resultColumns.get(bytes("cv"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Close errors are ignored so that the timed cycle still ends.
		 */
		public void releaseConnection() {
			if (table != null) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}

		public void destroyPool() {
			//nop
		}
	}

	/**
	 * Keeps one HTablePool for the whole scenario; each cycle borrows a table from it and hands
	 * the table back on release.
	 */
	static class HTablePoolTest implements HBasePerformanceTest {

		HTableInterface table = null;
		HTablePool pool = null;

		public HTablePoolTest() {
			// nop
		}

		public void createPool() {
			// Built once per scenario from the factory's HBase configuration and holds at most 50
			// pooled references per table.
			pool = new HTablePool(HBaseConnectionPool.getConnectionFactory().getHBaseConfiguration(), 50);
		}

		public Object getConnection() {
			// Closing a table obtained from HTablePool returns it to the pool rather than closing
			// it, so later cycles reuse it.
			table = pool.getTable(TEST_TABLE_NAME);
			return table;
		}

		public void putTestData() {
			Put put;
			try {
					put = new Put(byteRowKey);
					put.add(bytes("cf1"), bytes("ci"), byteQueryResult1);
					put.add(bytes("cf1"), bytes("cv"), byteQueryResult1);
					table.put(put);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void clearTestData() {
			Delete delete;
			try {
				delete = new Delete(byteRowKey);
				table.delete(delete);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void getTestData() {
			try {
				Get cache = new Get(byteRowKey);
				cache.addColumn(bytes("cf1"), bytes("ci"));
				cache.addColumn(bytes("cf1"), bytes("cv"));
				Result cacheResult = table.get(cache);
				NavigableMap<byte[], byte[]> resultColumns = cacheResult.getFamilyMap(bytes("cf1"));
				byte[] ciValue = resultColumns.get(bytes("ci"));
				byte[] cvValue = resultColumns.get(bytes("cv"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void releaseConnection() {
			if (table != null) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Runs after the untimed cleanup cycle and closes the tables the pool still holds.
		 */
		public void destroyPool() {
			if (pool != null) {
				try {
					pool.close();
				} catch (IOException e) {
				}
			}
		}

	}


	/**
	 * Opens and closes a whole HConnection inside every timed cycle.
	 */
	static class HConnectionTest implements HBasePerformanceTest {

		HTableInterface table = null;
		HConnection connection = null;
		HConnectionManager manager = null;

		public HConnectionTest() {
			// nop
		}

		public void createPool() {
			// nop
		}

		public Object getConnection() {
			try {
				 // A fresh HConnection is built every cycle, so each cycle pays the full
				 // connection setup. On an IOException the cycle goes on without a table.
				 connection = HConnectionManager.createConnection(HBaseConnectionPool.getConnectionFactory().getHBaseConfiguration());
				table = connection.getTable(TEST_TABLE_NAME);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				table = null;
			}
			return table;
		}

		public void putTestData() {
			Put put;
			try {
					put = new Put(byteRowKey);
					put.add(bytes("cf1"), bytes("ci"), byteQueryResult1);
					put.add(bytes("cf1"), bytes("cv"), byteQueryResult1);
					table.put(put);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void clearTestData() {
			Delete delete;
			try {
				delete = new Delete(byteRowKey);
				table.delete(delete);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void getTestData() {
			try {
				Get cache = new Get(byteRowKey);
				cache.addColumn(bytes("cf1"), bytes("ci"));
				cache.addColumn(bytes("cf1"), bytes("cv"));
				Result cacheResult = table.get(cache);
				NavigableMap<byte[], byte[]> resultColumns = cacheResult.getFamilyMap(bytes("cf1"));
				byte[] ciValue = resultColumns.get(bytes("ci"));
				byte[] cvValue = resultColumns.get(bytes("cv"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/**
		 * Each close has its own try, so a failure closing the connection still lets the table
		 * close.
		 */
		public void releaseConnection() {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
			if (table != null) {
				try {
					table.close();
				} catch (Exception e) {
				}
			}
		}

		public void destroyPool() {
			// nop
		}
	}


	/**
	 * Talks to the HBase Thrift gateway over a new socket that is opened and closed in every
	 * cycle.
	 */
	static class ThriftTest implements HBasePerformanceTest {

		TTransport transport = null;
		TProtocol protocol = null;
		Hbase.Client client = null;

		public ThriftTest() {
			// nop
		}

		public void createPool() {
			// nop
		}

		public Object getConnection() {
			Configuration config = Configuration.getInstance();
			try {
				// Uses the host of the first configured quorum server and fixed port 9090, opening
				// the socket before the client is built on it.
				transport = new TSocket(((InetSocketAddress) config.getHbaseQuorumServerList().get(0)).getHostName(), 9090);
				transport.open();
				// Binary protocol with strict read and strict write both on.
				protocol = new TBinaryProtocol(transport, true, true);
				client = new Hbase.Client(protocol);
			} catch (TTransportException tte) {
				tte.printStackTrace();
			}
			// Always returns null; the client is kept only in the field.
			return null;
		}

		public void putTestData() {
			try {
				ArrayList<Mutation> mutations = new ArrayList<Mutation>();
				// Thrift names a column as "family:qualifier". The arguments are isDelete false,
				// the column, the value, and writeToWAL true.
				mutations.add(new Mutation(false, toBuffer(bytes("cf1:ci")), toBuffer(byteQueryResult1), true));
				mutations.add(new Mutation(false, toBuffer(bytes("cf1:cv")), toBuffer(byteQueryResult1), true));
				// The trailing null is the per-call attributes map.
				client.mutateRow(toBuffer(bytes(TEST_TABLE_NAME)), toBuffer(byteRowKey), mutations, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The Thrift scenario leaves the test row in place after its run.
		 */
		public void clearTestData() {
			// nop
		}

		public void getTestData() {
			try {
				ArrayList<ByteBuffer> rowList = new ArrayList<ByteBuffer>();
				ArrayList<ByteBuffer> colList = new ArrayList<ByteBuffer>();
				colList.add(ByteBuffer.wrap(bytes("cf1:cv")));
				colList.add(ByteBuffer.wrap(bytes("cf1:ci")));
				rowList.add(toBuffer(byteRowKey));
				// Uses the multi-row read with a one-element row list. If the row is absent the
				// result list is empty and get(0) throws, which the catch prints.
				List<TRowResult> result = client.getRowsWithColumns(toBuffer(bytes(TEST_TABLE_NAME)), rowList, colList, null);
				Map<ByteBuffer, TCell> resultColumns = result.get(0).getColumns();
				// ByteBuffer equality compares the remaining bytes, so a freshly wrapped column
				// name finds the entry the server returned.
				TCell tCell1 = resultColumns.get(toBuffer(bytes("cf1:ci")));
				TCell tCell2 = resultColumns.get(toBuffer(bytes("cf1:cv")));
				byte[] ciValue = tCell1.getValue();
				byte[] cvValue = tCell2.getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void releaseConnection() {
			if (transport != null) {
				try {
					transport.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clearing the fields means a later getConnection that fails leaves client null. The
			// next data calls then throw NullPointerException into their own catch blocks.
			transport = null;
			protocol = null;
			client = null;
		}

		public void destroyPool() {
			// nop
		}

	}

	/**
	 * The stopwatch brackets each cycle from getConnection to releaseConnection, so setup and
	 * teardown count toward the time. Cleanup after printStat is not timed.
	 */
	private void testHbasemultiConnection(HBasePerformanceTest testSet, int testTotalTime, int connectionRetryCount) {
		StopWatch stopwatch = new StopWatch();
		testSet.createPool();

		// connectionRetryCount is the number of timed cycles; 100 cycles mean 100 puts and 1000
		// gets.
		for (int connectionTime = 0; connectionTime < connectionRetryCount; connectionTime ++) {
			stopwatch.start();
			testSet.getConnection();
			for (int putTime = 0; putTime < AVERAGE_PUT_TIMES_IN_CACHE_PROCESS; putTime ++) {
				testSet.putTestData();
			}

			for (int getTime = 0; getTime < AVERAGE_SELECT_TIMES_IN_CACHE_PROCESS; getTime ++) {
				testSet.getTestData();
			}

			testSet.releaseConnection();
			stopwatch.stop();
		}
		stopwatch.printStat();
		// The last cycle already released its handle, so cleanup opens a new one before deleting
		// the row.
		testSet.getConnection();
		testSet.clearTestData();
		testSet.releaseConnection();
		testSet.destroyPool();
	}

	/**
	 * Runs the four scenarios one after another with 100 cycles each and a three-second pause
	 * between them.
	 */
	public static void main(String[] args) {
		testHbaseConnection tester = new testHbaseConnection();

		System.out.println("HTable Scenario");
		tester.testHbasemultiConnection(new HTableTest(), 0, 100);
		try { Thread.sleep(3000); } catch (InterruptedException ie) {}

		System.out.println("HTablePool Scenario");
		tester.testHbasemultiConnection(new HTablePoolTest(), 0, 100);
		try { Thread.sleep(3000); } catch (InterruptedException ie) {}

		System.out.println("Hconnection Scenario");
		tester.testHbasemultiConnection(new HConnectionTest(), 0, 100);
		try { Thread.sleep(3000); } catch (InterruptedException ie) {}

		System.out.println("Thrift Scenario");
		tester.testHbasemultiConnection(new ThriftTest(), 0, 100);
	}

}
