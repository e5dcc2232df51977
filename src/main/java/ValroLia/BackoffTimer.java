package ValroLia;

/**
 * RTT estimation (RFC 9002 section 5) and the probe timeout with its exponential backoff (section
 * 6.2). Times are in milliseconds.
 */
public class BackoffTimer
{
	static final long GRANULARITY = 1;

	double latestRtt = 0;
	/**
	 * 333 ms is the initial RTT until the first sample replaces it, with rttvar set to half of it.
	 */
	double smoothedRtt = 333;
	double rttVar = 333 / 2.0;
	double minRtt = 0;
	boolean hasSample = false;
	int ptoCount = 0;

	public BackoffTimer()
	{
	}

	/**
	 * (smoothed_rtt + max(4 * rttvar, granularity) + max_ack_delay) * 2^pto_count
	 */
	public long getProbeTimeout(long maxAckDelay)
	{
		long pto = (long)Math.ceil(smoothedRtt + Math.max(4 * rttVar, GRANULARITY) + maxAckDelay);
		// The shift is capped at 20 so it cannot overflow; for example, 1000 ms << 20 is about
		// 1.05e9 ms.
		return pto << Math.min(ptoCount, 20);
	}

	/**
	 * One RTT sample; ackDelay is the peer's reported delay, already limited by the caller.
	 */
	void onRttSample(long latest, long ackDelay)
	{
		latestRtt = latest;
		if (hasSample == false)
		{
			hasSample = true;
			minRtt = latest;
			smoothedRtt = latest;
			rttVar = latest / 2.0;
			return;
		}

		minRtt = Math.min(minRtt, latest);
		double adjusted = latest;
		// The ack delay is subtracted only when the result stays at or above minRtt.
		if (latest >= minRtt + ackDelay)
			adjusted = latest - ackDelay;

		// rttVar must use smoothedRtt before it is updated, so these two lines keep this order.
		rttVar = 0.75 * rttVar + 0.25 * Math.abs(smoothedRtt - adjusted);
		smoothedRtt = 0.875 * smoothedRtt + 0.125 * adjusted;
	}

	/**
	 * Time threshold of loss detection: 9/8 * max(latest_rtt, smoothed_rtt), at least the granularity.
	 */
	long getLossDelay()
	{
		return Math.max((long)Math.ceil(9.0 / 8 * Math.max(latestRtt, smoothedRtt)), GRANULARITY);
	}

	public String toString()
	{
		return "latest=" + latestRtt + "ms, smoothed=" + smoothedRtt + "ms, rttvar=" + rttVar + "ms, min=" + minRtt + "ms";
	}
}
