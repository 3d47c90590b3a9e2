/*
 * Exposes a file that is being copied from an input stream as a DiskManagerFileInfo, so consumers
 * can read parts of it through channels while the copy is still running. The constructor
 * preallocates the target file. The first createChannel builds a context that asks the
 * StreamFactory for a stream and, if the copy has not started, starts a reader thread that appends
 * chunks at the downloaded offset and reopens range-capable streams after errors. Channel requests
 * read the file through the context, wait until the bytes they need are written, and emit data,
 * wait or error events to their listeners. The instance itself is the lock that readers wait on
 * and that guards creating and destroying the context; the pause and cancel flags steer both the
 * reader and the requests.
 */
package com.galderia.azureus.core.download;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.util.CopyOnWriteList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.SHA1Simple;
import org.lanlelin.azureus2.plugins.disk.DiskManagerChannel;
import org.lanlelin.azureus2.plugins.disk.DiskManagerEvent;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.disk.DiskManagerListener;
import org.lanlelin.azureus2.plugins.disk.DiskManagerRequest;
import org.lanlelin.azureus2.plugins.disk.IProcessor;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;
import org.lanlelin.azureus2.plugins.download.DownloadStats;
import org.lanlelin.azureus2.plugins.download.DownloadStatsHolder;
import org.lanlelin.azureus2.plugins.utils.PooledByteBuffer;
import org.lanlelin.azureus2.pluginsimpl.local.utils.PooledByteBufferImpl;

import ru.normevel.core.utils.ValueHolder;

public class
DiskManagerFileInfoStreamDirect
	implements DiskManagerFileInfo, DownloadStatsHolder {
	
	/**
	 * Lifecycle of the copy: the reader thread sets RUNNING when it starts and one of the last
	 * three when it ends. read treats any state above RUNNING as an ended copy.
	 */
	public static final int STATE_INITIALIZED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_ERROR = 3;
	public static final int STATE_CANCELLED = 4;
	
	/**
	 * Each stream read gets this many reopen attempts, with ATTEMPT_SLEEP ms before each one. The
	 * count is restored after every chunk read, so the limit applies to one streak of failures,
	 * not to the whole download.
	 */
	private static final int ATTEMPT_LIMIT = 10;
	private static final int ATTEMPT_SLEEP = 5000;
	
	private StreamFactory stream_factory;
	private File save_to;
	private byte[] hash;

	/**
	 * Single shared context, created by createChannel and cleared by destroyed, both under lock.
	 */
	private context current_context;
	private Object lock = this;
	private DownloadStats stats;
	private int state;
	private long length;
	/**
	 * Bytes written so far. The reader writes in order from offset 0, so every byte below this
	 * value is real content, which read relies on.
	 */
	private long downloaded = 0;
	private long streamStarted = 0;
	private RandomAccessFile writable;
	/**
	 * Set by context.read to the position of each request that falls inside the file.
	 */
	private long current_pos = 0;
	/**
	 * Used only by getPlayPosition; it stays 0 until setDuration is called.
	 */
	private long durationInMillis;
	
	private boolean cancelled = false;
	private boolean isPaused = false;
	private Object pauseWait = new Object();
	private String id;
	DiskManagerFileInfoStreamListener dmfisListener;

	private boolean save_to_deleted = false;
	private boolean deletionStarted = false;
	/**
	 * lastBytes and bytes are the state of getDownloadRate: the downloaded count at its last call,
	 * and up to ten per-call samples keyed by call time in insertion order.
	 */
	private long lastBytes = 0;
	private LinkedHashMap<Long, Long> bytes = new LinkedHashMap<>();
	
	/**
	 * Deletes the target once the copy is cancelled: one try, then up to three retries one second
	 * apart, setting save_to_deleted on success. cancel starts it when no copy is running;
	 * otherwise the reader's finally block joins it and starts it if save_to_deleted is still
	 * false.
	 */
	private Thread deletionThread = new Thread(new Runnable() {
		
		private static final int ATTEMPTS_COUNT = 3;
		
		@Override
		public void run() {
			boolean res;
			int idx = 0;
			res = save_to.delete();
			while(!res && idx < ATTEMPTS_COUNT) {
				try {
					res = save_to.delete();
					idx++;
					Thread.sleep(1000L);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			if(res) save_to_deleted = true;
		}
	}, "file-download-cancel-thread");
	
	/**
	 * Opens the target for writing and sets its length to file_size up front, so raf.length() in
	 * read equals the final size. A failed open or resize throws IOException, while a hash failure
	 * is only logged and leaves hash null.
	 */
	public DiskManagerFileInfoStreamDirect(StreamFactory factory, File store_at, long file_size, String id, DiskManagerFileInfoStreamListener dmfisListener) throws IOException {
		this.id = id;
		this.dmfisListener = dmfisListener;
		stream_factory = factory;
		save_to = store_at;
		length = file_size;
		
		stats = new DownloadStatsStreamImpl(this);
		
		state = STATE_INITIALIZED;
		
		// nice to have but don't feat for usage
		try {
			hash = new SHA1Simple().calculateHash(
				store_at.getAbsolutePath().getBytes( "UTF-8" ));
		} catch ( Throwable e ) {
			Debug.out( e );
		}
		
		File fil = new File(save_to.getAbsolutePath());
		writable = new RandomAccessFile(fil, "rw");
		writable.setLength(length);
		
	}
	
	@Override
	public DownloadStats getStats() {
		return stats;
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Average since the reader started, in bytes per second. Example: 2000000 bytes in 4000 ms is
	 * 500 bytes per ms, giving 500000. Before the reader starts, streamStarted is 0, so the
	 * divisor is the whole epoch time.
	 */
	public long getDownloadAverage() {
		long time = System.currentTimeMillis();
		double speed = (getDownloaded()) / (double)(time - streamStarted);
		return (long)(speed * 1000);
	}
	
	/**
	 * Each call records the bytes added since the previous call and divides the sum of the kept
	 * samples by the time since the oldest one. Example: samples of 100000 and 300000, with the
	 * oldest taken 2000 ms ago, give 400000*1000/2000 = 200000 bytes per second. Two calls in the
	 * same millisecond share a key, so the later sample replaces the earlier one.
	 */
	public long getDownloadRate() {
		long time = System.currentTimeMillis();
		long tmpRate = 0;
		long firstTime = 0;
		long cur = downloaded-lastBytes;
		bytes.put(time, cur);
		lastBytes = downloaded;
		// Each pass removes only the first entry, which in a LinkedHashMap is the oldest
		// insertion. The break stops the iterator right after the map changes.
		while(bytes.size() > 10) {
			for(Map.Entry<Long, Long> e : bytes.entrySet()) {
				bytes.remove(e.getKey());
				break;
			}
		}
		for(Map.Entry<Long, Long> e : bytes.entrySet()) {
			if(firstTime == 0) firstTime = e.getKey();
			tmpRate += e.getValue();
		}
		// the only sample holds the bytes since the stream started
		if(firstTime == time) firstTime = streamStarted;
		return (long)(tmpRate * 1000 / (double)(time - firstTime));
	}
	
	/**
	 * Returns the seconds left until the buffer target is downloaded at the average rate, never
	 * negative. durationSecs must be non-zero, because the bytes-per-second division is done in
	 * integers.
	 */
	public int getETA(double playSecs, int durationSecs, int lookAheadSecs) {
		// Example: length 100000000, durationSecs 100, lookAheadSecs 5 gives 5000000 bytes to
		// buffer beyond the play position.
		long needsToBuffer = lookAheadSecs * (length / durationSecs);
		long needsToBufferFromNow = (long)(getPlayPosition(playSecs) + needsToBuffer);
		// Adding 1 to the average keeps the divisor positive before any data arrives. Example: a
		// target of 8000000 with 3000000 downloaded and an average of 499999 gives 5000000/500000
		// = 10 seconds.
		int eta = (int)((needsToBufferFromNow - getDownloaded()) / (getDownloadAverage() + 1));
		return (eta > 0) ? eta : 0;
	}
	
	/**
	 * Bytes downloaded beyond the play position; the result is negative when playback is ahead of
	 * the download.
	 */
	public long getContiguousAvailableBytes(double playSecs) {
		return getDownloaded()-getPlayPosition(playSecs);
	}
	
	private long getPlayPosition(double playSecs) {
		if(playSecs < 0) return current_pos;
		// playSecs is scaled by 1000 against a duration in ms. Example: 30, length 60000000,
		// duration 120000 gives byte 15000000. A negative time falls back to the last read
		// position.
		return (long)(playSecs * 1000 * length / durationInMillis);
	}
	
	/**
	 * Wakes the reader from pauseWait.wait. Notifying and clearing the flag inside one
	 * synchronized block means the woken reader already sees isPaused as false. Requests in
	 * context.read poll isPaused every 150 ms instead.
	 */
	public void setPaused(boolean paused) {
		synchronized (pauseWait) {
			if(!paused) pauseWait.notifyAll();
			isPaused = paused;
		}
	}
	
	/**
	 * Called when stopped
	 */
	public synchronized void cancel() {
		// Set first, so a running reader stops at its next loop check and its finally block closes
		// and deletes the file.
		cancelled = true;
		// Deletion happens here only when no copy is running; deletionStarted keeps repeated calls
		// from starting the thread twice.
		if(this.state != STATE_RUNNING && !save_to_deleted && !deletionStarted) {
			// only in case stream actually wasn't started to not wait infinitly
			try { writable.close(); } catch (IOException e) {}
			this.deletionStarted = true;
			this.deletionThread.start();
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * After any EOF the reader sets downloaded to length, so this is also true after a stream that
	 * ended short.
	 */
	public boolean isComplete() {
		synchronized (lock) {
			return downloaded == length;
		}
	}
	
	/**
	 * Tears down the active context with an error, which destroys its channels, then tries once to
	 * delete the file. The writable handle is not closed here.
	 */
	public void reset() {
		synchronized (lock) {		
			if (current_context != null) {
				current_context.destroy(new Exception("Reset"));
			}
			save_to.delete();
		}
	}
	
	public void setPriority(boolean b) {
	}
	
	public void setSkipped(boolean b) {
		throw new RuntimeException("Not supported" );
	}
	
	public int getNumericPriorty() {
		return (0);
	}
	
	public void setNumericPriority(int priority) {
		throw new RuntimeException("Not supported" );
	}
	
	public void setDeleted(boolean b) {
	}
	
	public void setLink(File link_destination) {
		throw new RuntimeException("Not supported" );
	}
	
	public File getLink() {
		return (null);
	}
	
	public int getAccessMode() {
		return (1);
	}
	
	public long getDownloaded() {
		return downloaded;
	}
	
	public long getLength() {
		return length;
	}
	
	public File getFile() {
		return( save_to );
	}
	
	public File getFile(boolean follow_link) {
		return( save_to );
	}
	
	public int getIndex() {
		return( 0 );
	}
	
	public int getFirstPieceNumber() {
		return( 0 );
	}
	
	public long getPieceSize() {
		return( 32768 );
	}
	
	public int getNumPieces() {
		return( -1 );
	}
	
	public boolean isPriority() {
		return( false );
	}
	
	public boolean isSkipped() {
		return( false );
	}
	
	public boolean isDeleted() {
		return( false );
	}
	
	/**
	 * SHA-1 of the target's absolute path, computed in the constructor; null if that calculation
	 * failed.
	 */
	public byte[]
	getDownloadHash()
	
		throws DownloadException
	{
		return( hash );
	}
	
	public Download
	getDownload()
	
	
		throws DownloadException
	{
		throw( new DownloadException("Not supported" ));
	}
	
	/**
	 * Contexts are created lazily and shared, so every channel made while one is alive belongs to
	 * it. Any failure, including one from the stream factory, is wrapped in DownloadException.
	 */
	public DiskManagerChannel
	createChannel()
	
		throws DownloadException
	{
		try {
			synchronized (lock) {
				if(current_context == null) current_context = new context();
				return current_context.createChannel();
			}			
		} catch (Throwable e) {
			throw (new DownloadException("Channel creation failed", e));
		}
	}
	
	/**
	 * Clears current_context only if it is still the finished one, so a context created after it
	 * is kept. The factory is told outside the lock.
	 */
	protected void
	destroyed(
		context finished )
	{
		synchronized (lock) {
			if (current_context == finished) {
				current_context = null;
			}
		}
		stream_factory.destroyed(finished);		
	}
	
	/**
	 * Supplies the source stream for each context owner and is told when that owner is destroyed.
	 */
	public interface StreamFactory {
		
		public StreamDetails
		getStream(
			Object	owner )
	
			throws IOException;
		
		public void
		destroyed(
			Object	owner );
		
		/**
		 * getStream(long) reopens the source at a byte offset and is used only after a read error
		 * when isSupportRange is true. hasFailed tells a failed stream from a clean end when a
		 * read returns no data.
		 */
		public interface
		StreamDetails {
			
			public InputStream
			getStream();
			
			public InputStream
			getStream(
					long pos)
		
			throws IOException;
			
			public boolean
			isSupportRange();
			
			public boolean
			hasFailed();
		}
	}
	
	/**
	 * Called by the reader, under lock, when EOF arrives with exactly length bytes written.
	 */
	public interface DiskManagerFileInfoStreamListener {
		
		public void downloadComplete(File target);
		
	}

	/**
	 * Holds a read handle on the target and, for the first context only, the reader thread that
	 * fills the file. Channels and their requests read through it.
	 */
	protected class
	context
	{
		private RandomAccessFile raf;
		private StreamFactory.StreamDetails stream_details;
				
		private boolean stream_got_eof;
		/**
		 * channels change under lock. waiters hold the semaphores of reads blocked past the file
		 * end, and the reader releases them after each chunk.
		 */
		private List<channel> channels = new ArrayList<channel>();
		private List<AESemaphore> waiters = new ArrayList<AESemaphore>();
		
		private boolean context_destroyed;
		
		protected
		context()
		
			throws Exception
		{
			// A context made after cancel opens neither stream nor file and starts nothing.
			if (cancelled) return;
			stream_details = stream_factory.getStream(this);
			// The holder lets the retry logic swap in a reopened stream, and lets the finally
			// block close whichever stream is current. Only the context that starts the reader
			// opens the stream.
			final ValueHolder<InputStream> stream = new ValueHolder<InputStream>(state == STATE_INITIALIZED ? stream_details.getStream() : null);
			File fil = new File(save_to.getAbsolutePath());
			// A separate read-only handle lets requests seek and read while the reader writes
			// through writable.
			raf = new RandomAccessFile(fil, "r");
			final ValueHolder<Integer> attemptLimit = new ValueHolder<Integer>(ATTEMPT_LIMIT);
			// Only the first context starts the reader; later ones use the same file and follow
			// its progress through downloaded and state.
			if(state == STATE_INITIALIZED) {
				new AEThread2("DMS:reader", true) {
					
					@Override
					public void run() {
						byte[] buffer = new byte[128*1024];
						// streamStarted is the time base for getDownloadAverage and
						// getDownloadRate.
						state = STATE_RUNNING;
						streamStarted = System.currentTimeMillis();
						try {
							while (!cancelled) {
								// The reader waits at most once per loop pass and reads the next
								// chunk after any wakeup.
								synchronized (pauseWait) {
									if (isPaused) {
										try {
											pauseWait.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								int	len = readFromStreamUseAttempt(attemptLimit, stream, buffer, ATTEMPT_SLEEP);
								// readFromStreamUseAttempt also returns 0 once its reopen attempts
								// are spent, which then counts as EOF unless hasFailed reports an
								// error.
								if (len <= 0) {
									if (stream_details.hasFailed()) throw new IOException("Stream failed");
									stream_got_eof = true;
									break;
								}
								// Writes go at downloaded, so the file fills strictly in order
								// from offset 0.
								writable.seek(downloaded);
								writable.write(buffer, 0, len);
								downloaded += len;
								// Wakes reads blocked on a semaphore in read so they retry with
								// the new data.
								for (AESemaphore waiter : waiters) {
									waiter.release();
								}
								// A successful chunk restores the full retry budget.
								attemptLimit.setValue(ATTEMPT_LIMIT);
							}
						} catch(Throwable e) {
							// Any error marks the copy failed and destroys the context along with
							// its channels.
							state = STATE_ERROR;
							try { writable.close(); } catch (Throwable t) {}
							context.this.destroy(e);
						} finally {
							Throwable fileCloseProblem = null;
							try {
								stream.getValue().close();
							} catch (Throwable t) {
								// ignore
							}
							// Clearing stream_details under lock lets read see that the copy has
							// ended.
							synchronized (lock) {
								stream_details = null;
								// A cancelled copy closes the file, waits for any deletion already
								// running, then starts one if save_to_deleted is still false.
								if (cancelled) {
									state = STATE_CANCELLED;
									try {
										writable.close();
										deletionThread.join();
										if(!save_to_deleted) {
											deletionThread.start();
										}
									} catch (Throwable e) {
										fileCloseProblem = e;
									}
								}
								// On EOF the state becomes DONE. A short file, with downloaded
								// below length, skips the listener and marks the whole file
								// cancelled instead; either way downloaded is then set to length.
								if (stream_got_eof) {
									state = STATE_DONE;
									try {
										writable.close();
										if (downloaded == length) {
											if (dmfisListener != null) {
												dmfisListener.downloadComplete(save_to);
											}
										} else {
											cancelled = true;
										}
										downloaded = length;
									} catch (Throwable e) {
										fileCloseProblem = e;
									}
								}
							}
							// A close or deletion failure is reported by destroying the context,
							// outside the lock.
							if (fileCloseProblem != null) {
								context.this.destroy(fileCloseProblem);
							}
						}
					}
				}.start();
			}
		}
		
		/**
		 * Reads one chunk and retries on IOException. A stream without range support rethrows at
		 * once; a range stream is closed and reopened at downloaded, sleeping attemptSleep ms and
		 * spending one attempt per try. With 10 attempts and 5000 ms, a dead source is retried for
		 * about 50 seconds before this returns 0.
		 */
		protected int
		readFromStreamUseAttempt(
				ValueHolder<Integer> attemptLimit,
				ValueHolder<InputStream> stream,
				byte[] buffer,
				int attemptSleep)
			throws IOException
		{
			int len = 0;
			// len stays 0 until a read succeeds and breaks out, so in practice the loop runs while
			// attempts remain.
			while (len > 0 || attemptLimit.getValue() > 0) {
				try {
					len = stream.getValue().read(buffer);					
					break;
				} catch (IOException e) {
					if(stream_details.isSupportRange()) {
						try { stream.getValue().close(); } catch (Throwable t) {}
						stream.setValue(null);
						while(attemptLimit.getValue() > 0 && stream.isNull()) {
							Integer attemptLimitInt = attemptLimit.getValue();
							System.err.println(String.format("Download exception, attemptLImit=%d, ex='%s'", attemptLimitInt, e.toString()));
							System.out.println(String.format("Wait %d ms", attemptSleep));
							try {
								Thread.sleep(attemptSleep);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if(attemptLimitInt <= 0) continue;
							attemptLimit.setValue(attemptLimitInt-1);
							try {
								// Reopening at downloaded resumes right after the last byte
								// written, so the next write continues at the same offset.
								stream.setValue(stream_details.getStream(downloaded));
								break;
							} catch(IOException exio) {
								exio.printStackTrace();
							}
						}
					} else {
						throw e;
					}
				}
			}
			return len;
		}
		
		/**
		 * Returns the bytes read at position, or -1 at the end of data. Past the file's length
		 * while the copy still runs, it returns 0 after waiting up to one second, which
		 * request.run turns into a wait event. It throws CancelException for cancelled or outdated
		 * requests and IOException for ranges the copy never wrote.
		 */
		protected int
		read(
			byte[]				buffer,
			long				position,
			int					max_len,
			channel.request		request )
		
			throws IOException, CancelException
		{
			AESemaphore	waiter;
						
			synchronized( lock ){
			
				// The caller polls every 150 ms, releasing the lock meanwhile, while paused, or while
				// the range is not yet downloaded, the copy is starting or running and the request is
				// still live. Once the copy has ended it reads what the copy wrote.
				if ( raf.length() > position ){
					// Recorded for getPlayPosition.
					current_pos = position;
					while (isPaused || (getDownloaded() < position + max_len && (getState() == STATE_INITIALIZED || getState() == STATE_RUNNING) && !request.request_cancelled && !request.processor.isOutdated())) {
						try {
							lock.wait(150L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A request cancelled or outdated while waiting, or a file cancelled, ends with
					// CancelException rather than data.
					if(request.request_cancelled || request.processor.isOutdated() || cancelled) throw new CancelException();
					// Past the bytes written the file holds no content: the copy failed there, or
					// the context was torn down while waiting.
					if (context_destroyed || getDownloaded() <= position) throw new IOException("Premature end of stream (read)");
					raf.seek( position );
					// May return fewer than max_len bytes near the end of what was written.
					return raf.read( buffer, 0, (int)Math.min( max_len, getDownloaded() - position ));
					
				}else if ( stream_details == null || getState() > STATE_RUNNING ){
					
					// Past the file end, once the copy has ended (a context that didn't start it
					// learns that from the state): -1 after a clean EOF, otherwise an error.
					if ( stream_got_eof || getState() == STATE_DONE ){
						
						return( -1 );
					}
					
					throw( new IOException( "Premature end of stream (read)" ));
				}
				
				// Reached only while the copy still has a stream and is starting or running, with
				// position at or past the file's length.
				waiter = new AESemaphore( "DMS:block" );
				
				waiters.add( waiter );
			}
			
			try{
				// Gives up after 1000 ms if no chunk arrives; the finally block removes the
				// semaphore even if reserve throws.
				waiter.reserve( 1000 );
				
			}finally{
				
				synchronized( lock ){
					
					waiters.remove( waiter );
				}
			}
			
			return( 0 );
		}
		
		protected channel
		createChannel()
		{
			synchronized( lock ){
				
				channel	res = new channel();
				
				channels.add( res );
				
				return( res );
			}
		}
		
		/**
		 * Destroying the last channel destroys the context, as long as the file still exists.
		 */
		protected void
		removeChannel(
			channel	chan )
		{
			synchronized( lock ){
			
				channels.remove( chan );
				
				if ( channels.size() == 0 && save_to.exists()) {
					destroy(null);
				}
			}
		}
		
		/**
		 * context_destroyed makes later calls return at once, which also ends the recursion that
		 * runs from chan.destroy through removeChannel back to here.
		 */
		protected void
		destroy(
			Throwable	error )
		{
			if ( error != null ){
				
				Debug.out( error );
			}
			
			synchronized( lock ){
				
				if ( context_destroyed ){
					
					return;
				}
				
				context_destroyed = true;
				
				if ( channels != null ){
					
					// Iterates over a copy because each chan.destroy removes itself from channels
					// through removeChannel on this same thread.
					List<channel> channels_copy = new ArrayList<channel>( channels );
					
					for ( channel chan: channels_copy ){
						
						chan.destroy();
					}
				}
				
				if ( raf != null ){
					
					try{
						raf.close();
						
					}catch( Throwable e ){
					}
					
					raf = null;
				}
				
				if ( stream_details != null ){
				}
			}
			
			// Called outside the lock; it clears current_context so the next createChannel builds
			// a fresh context.
			destroyed( this );
		}
		
		protected class
		channel
		implements DiskManagerChannel
		{
			private volatile boolean	channel_destroyed;
			/**
			 * Updated by each event constructed: the last byte of a data event, or the offset of a
			 * wait event.
			 */
			private volatile long		channel_position;
		
			public DiskManagerRequest
			createRequest(
				IProcessor	processor )
			{
				return( new request(processor));
			}
			
			public DiskManagerFileInfo
			getFile()
			{
				return( DiskManagerFileInfoStreamDirect.this );
			}
			
			public long
			getPosition()
			{
				return( channel_position );
			}
			
			public boolean
			isDestroyed()
			{
				return( channel_destroyed );
			}
			
			public void
			destroy()
			{
				channel_destroyed	= true;
				
				removeChannel( this );
			}
			
			protected class
			request
				implements DiskManagerRequest
			{
				
				private long offset;
				private long length;
				private long position;

				/**
				 * Size of each read; setMaximumReadChunkSize accepts only values above 16 KB,
				 * otherwise 128 KB stays.
				 */
				private int max_read_chunk = 128*1024;
				private volatile boolean request_cancelled;
				
				private CopyOnWriteList<DiskManagerListener> listeners = new CopyOnWriteList<DiskManagerListener>();
				private IProcessor processor;
				
				public request(IProcessor processor) {
					this.processor = processor;
				}

				public void
				setType(
					int		_type )
				{
					if ( _type != 1 ){
						
						throw( new RuntimeException( "Not supported" ));
					}
				}
				
				public void
				setOffset(
					long	_offset )
				{
					offset	= _offset;
				}
				
				public void
				setLength(
					long	_length )
				{
					length	= _length;
					
					// -1 means unbounded: run then reads until read returns -1 and ends without an
					// error.
					if ( length == -1 ){
						
						length = Long.MAX_VALUE;
					}
				}

				public void
				setMaximumReadChunkSize(
					int		size )
				{
					if ( size > 16*1024 ){
						
						max_read_chunk = size;
					}
				}
				
				public long 
				getAvailableBytes()
				{
					return getRemaining();
				}
					
				public long
				getRemaining()
				{
					if (length == Long.MAX_VALUE) return length;
					return (offset + length) - position;
				}
					
				/**
				 * Reads the range in chunks of at most max_read_chunk, checking for cancellation
				 * and channel destruction before each one, and reports everything as events,
				 * failures included. Example: offset 0, length 300000 and chunk 131072 give reads
				 * of 131072, 131072 and 37856.
				 */
				public void
				run()
				{
					try{
						byte[]	buffer 	= new byte[max_read_chunk];
						
						long	remaining 		= length;
						long	current_position= offset;
						
						while( remaining > 0 ){
							
							if ((request_cancelled || cancelled)){
								throw( new CancelException("DiskManagerFileInfoStreamDirect: " + DiskManagerFileInfoStreamDirect.this.hashCode()));
							}
							
							if ( channel_destroyed ){
								
								throw( new Exception( "Destroyed" ));
							}
							
							int	to_read = (int)Math.min( remaining, max_read_chunk );
							
							int	len = context.this.read( buffer, current_position, to_read, this );
							
							if ( len == -1 ){
							
								if (length != Long.MAX_VALUE) throw( new Exception( "Premature end of stream (complete)" ));
								return;
								
							}else if ( len == 0 ){
								
								sendEvent( new event( current_position ));
								
							}else{
							
								// The same buffer array is wrapped for every chunk and refilled by
								// the next read.
								sendEvent( new event( new PooledByteBufferImpl( buffer, 0, len ), current_position, len ));
								
								remaining 			-= len;
								current_position 	+= len;
							}
						}
					}catch( Throwable e ){
						if (!(e instanceof CancelException))	e.printStackTrace();
						// Every failure ends the request with one error event; a CancelException
						// is not printed.
						sendEvent( new event( e ));
					}
				}
				
				public void cancel() {
					request_cancelled = true;
				}
				
				public void setUserAgent(String userAgent) {
				}
				
				protected void
				sendEvent(
					event		evt )
				{
					for ( DiskManagerListener l: listeners ){
						
						l.eventOccurred( evt );
					}
				}
				
				public void addListener(DiskManagerListener listener) {
					listeners.add(listener);
				}
				
				public void removeListener(
					DiskManagerListener	listener ){
					listeners.remove(listener);
				}
				
				protected class
				event
					implements DiskManagerEvent
				{
					private int		event_type;
					private Throwable error;
					private PooledByteBuffer buffer;
					private long event_offset;
					private int event_length;
					
					/**
					 * Built by run for failures; getFailure returns the error.
					 */
					protected
					event(
						Throwable	_error )
					{
						event_type = 2;
						error = _error;
					}
					
					/**
					 * Built when read returned 0; it also moves channel_position to the waiting
					 * offset.
					 */
					protected
					event(
						long	offset )
					{
						event_type = 3;
						event_offset = offset;
						channel_position = offset;
					}
					
					/**
					 * Data event: channel_position becomes the last byte delivered. Example:
					 * offset 1000 and length 500 set it to 1499.
					 */
					protected
					event(
						PooledByteBuffer	_buffer,
						long				_offset,
						int					_length )
					{
						event_type = 1;
						buffer = _buffer;
						event_offset = _offset;
						event_length = _length;
						channel_position = event_offset + event_length - 1;
					}
					
					public int
					getType()
					{
						return( event_type );
					}
					
					public DiskManagerRequest
					getRequest()
					{
						return( request.this );
					}
					
					public long getOffset() {
						return event_offset;
					}
					
					public int getLength() {
						return event_length;
					}
					
					public PooledByteBuffer
					getBuffer()
					{
						return( buffer );
					}
					
					public Throwable
					getFailure()
					{
						return( error );
					}
				}
			}
		}
	}

	/**
	 * Must be called before play times are used, because getPlayPosition divides by this value.
	 */
	public void setDuration(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}
}
