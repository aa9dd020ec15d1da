/*
 * Wraps an NDEF or IsoDep connection in a decorator that times each logged operation, records an
 * NdefEvent and forwards the call to the inner connection. All events go into one static list that
 * keeps the newest 100, and getLogEvents hands out snapshots of it. Each wrapper takes a number
 * from a static counter when it is made, and every event it logs carries that number. A failed
 * operation is logged and then rethrown unchanged.
 */
package net.dalsalix.mc.nfc;

import com.zallevo.mobile.utils.Func;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;

public class NfcLogger {
	
	/**
	 * Shared by every wrapper; each access locks on the list itself.
	 */
	private static final LinkedList<NdefEvent> logEvents = new LinkedList<>();
	
	private static void addEvent(NdefEvent e) {
		synchronized (logEvents) {
			logEvents.add(e);
			// Only one event is added per call, so this loop removes at most the single oldest
			// entry.
			while(logEvents.size() > 100)
				logEvents.removeFirst();
		}
	}

	// Rethrows any throwable without having to declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast targets an erased type parameter, so the original throwable, checked or not,
		// propagates unchanged.
		throw (T) thrown;
	}
	
	public static NdefConnection applyLogging(final NdefConnection inner) {

		if (inner == null)
			return null;

		// The number is captured once, so the first wrapper's events carry 0 and the next
		// wrapper's carry 1.
		final int thisSequenceNo = sequenceNo++;
		
		return new NdefConnection() {
			
			private byte[] execute(String op, String description, byte[] tosend, Func<byte[], IOException> fn) {
				
				Date start = new Date();
				// Duration is the nanoTime difference divided by 1e6, so 2,500,000 ns is logged as
				// 2.5 ms.
				long startNano = System.nanoTime();
				
				byte[] result;
				try {
					result = fn.invoke();
				}
				catch(Throwable e) {
					
					long stopNano = System.nanoTime();
					// Only I/O and runtime failures are described in the log entry.
					String error = (e instanceof IOException || e instanceof RuntimeException) ? e.toString() : null;
					// NDEF events put their payload in the third byte-array slot: the bytes sent
					// on failure, the result on success.
					addEvent(new NdefEvent(
							thisSequenceNo,
							start, (double)startNano / 1e6, (stopNano - startNano) / 1e6f,
							false, 
							null, null, tosend,
							op, error, description				
							));
					// rethrow always throws. The outer throw only tells the compiler this path
					// never falls through, so result is assigned below.
					throw rethrow(e);
				}
				
				long stopNano = System.nanoTime();
				
				addEvent(new NdefEvent(
					thisSequenceNo,
					start, (double)startNano / 1e6, (stopNano - startNano) / 1e6f,
					true, 
					null, null, result,
					op, null, description				
					));
				
				return result;
				
			}

			@Override
			public void close() {
				// Close logs no payload.
				execute("close", null, null, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						inner.close();
						return null;
					}
				});
			}

			@Override
			public void connect() {
				// The description is taken before connecting, and the cached message read after
				// connecting becomes the logged data.
				execute("connect", describe(), null, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						inner.connect();
						return inner.getCachedNdefMessage();
					}
				});
			}

			@Override
			public String describe() {
				return "NfcLogger->" + inner.describe();
			}

			@Override
			public byte[] getCachedNdefMessage() {
				// Passed through without logging, like getMaxSize.
				return inner.getCachedNdefMessage();
			}

			@Override
			public int getMaxSize() {
				return inner.getMaxSize();
			}

			@Override
			public byte[] getNdefMessage() {
				return execute("get", null, null, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						return inner.getNdefMessage();
					}
				});
			}

			@Override
			public void writeNdefMessage(final byte[] data) {
				execute("write", null, data, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						inner.writeNdefMessage(data);
						// Returning data lets the success event record the written bytes.
						return data;
					}
				});
			}

			
			
		};
		
	}
	private static int sequenceNo = 0;

	public static List<NdefEvent> getLogEvents() {
		synchronized (logEvents) {
			// The copy is made under the lock, so callers can iterate over it while logging
			// continues.
			return new ArrayList<NdefEvent>(logEvents);
		}
	}
	
	public static IsoDepConnection applyLogging(final IsoDepConnection inner) {

		if (inner == null)
			return null;

		final int thisSequenceNo = sequenceNo++;		
		return new IsoDepConnection() {

			private byte[] execute(String op, String description, byte[] tosend, Func<byte[], IOException> fn) {
				
				Date start = new Date();
				long startNano = System.nanoTime();
				
				byte[] result;
				try {
					result = fn.invoke();
				}
				catch(Throwable e) {
					
					long stopNano = System.nanoTime();
					// Only I/O and runtime failures are described in the log entry.
					String error = (e instanceof IOException || e instanceof RuntimeException) ? e.toString() : null;
					// IsoDep events keep the request in the first byte-array slot; only a success
					// adds the response in the second.
					addEvent(new NdefEvent(
							thisSequenceNo,
							start, (double)startNano / 1e6, (stopNano - startNano) / 1e6f,
							false, 
							tosend, null, null,
							op, error, description				
							));
					throw rethrow(e);
				}
				
				long stopNano = System.nanoTime();
				addEvent(new NdefEvent(
					thisSequenceNo,
					start, (double)startNano / 1e6, (stopNano - startNano) / 1e6f,
					true, 
					tosend, result, null,
					op, null, description				
					));
				return result;
				
			}

			@Override
			public void close() {
				execute("close", null, null, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						inner.close();
						return null;
					}
				});
			}

			@Override
			public void connect() {
				execute("connect", describe(), null, new Func<byte[], IOException>() {					
					@Override
					public byte[] invoke() throws IOException {
						inner.connect();
						// Connect logs only timing and the description.
						return null;
					}
				});
				
			}

			@Override
			public String describe() {
				return "NfcDataConnectionLogger->" + inner.describe();
			}

			@Override
			public int getTimeout() {
				// Timeout get and set go straight to the inner connection without logging.
				return inner.getTimeout();
			}

			@Override
			public void setTimeout(int millis) {
				inner.setTimeout(millis);
			}

			@Override
			public byte[] transceive(final byte[] request) {
				// The request is logged on both paths, the response only on success.
				return execute("transceive", null, request, () -> inner.transceive(request));
			}
		};
	}

}
