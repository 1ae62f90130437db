/*
 * Times one span with a commons-lang StopWatch, which start resets each time, and formats start
 * and end messages. end reports seconds, e.g. 1500 ms as 1.5, or -1 when stopping throws.
 */
package priralio.nosqlcache.log;

import org.apache.commons.lang.time.StopWatch;

public class StopWatchLogger
{
	private StopWatch mStopWatch = new StopWatch();

	public String start(Object info)
	{
		mStopWatch.reset();
		mStopWatch.start();
		return String.format("[START] %s", info);
	}

	public String end(Object info)
	{
		double time;
		try
		{
			mStopWatch.stop();
			time = (mStopWatch.getTime() / 1000.0);
		}
		catch (Exception e)
		{
			time = -1;
		}

		return String.format("[END] [%s sec] - %s", time, info);
	}
}
