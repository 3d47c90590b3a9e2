/*
 * Runs queued Runnables on a bounded number of threads, starting a new thread for each item, with
 * a foreground queue and a background queue that are both kept in priority order. The constructors
 * start a dispatcher thread at once. add inserts an item and notifies m_queueLock. The dispatcher
 * waits on m_threadsLock for a free slot, picks an item and passes it to handleRunnable, whose
 * runner removes itself from the thread lists and notifies when it finishes. close stops new adds,
 * and the dispatcher finishes once everything has run, then calls the optional end listener.
 */
package ru.normevel.core.utils;

import java.util.ArrayList;
import java.util.List;

import ru.normevel.core.tools.ClassHelper;

public class QueueHandler {
	public static final String QUEUE_LENGTH = "queue.length";
	public static final int DEFAULT_LENGTH = 10;
	
	public static final int DEFAULT_BACKGROUND_LENGTH = 3;
	
	/**
	 * Cap on running threads, foreground and background counted together; not final, so
	 * changeMaxThreadNum changes it for later checks.
	 */
	private int MAX_THREAD_NUM;
	/**
	 * Cap on background runners, further reduced by the free-thread count that the dispatcher
	 * computes.
	 */
	private final int MAX_BACKGROUND_NUM;
	/**
	 * Both queues stay sorted by insert, and each list is its own lock for inserts and removals.
	 */
	private List<QueueItem> m_queue = new ArrayList<QueueItem>();
	private List<QueueItem> m_queueBackground = new ArrayList<QueueItem>();
	private List<Thread> m_threads = new ArrayList<Thread>();
	private List<Thread> m_threadsBackground = new ArrayList<Thread>();
	/**
	 * The dispatcher waits on this lock for work or for close; it also guards changes to the two
	 * runner lists.
	 */
	private Object m_queueLock = new Object();
	/**
	 * The dispatcher waits here for a free slot, and every runner notifies it when it ends.
	 */
	private Object m_threadsLock = new Object();
	private boolean m_closed = false;
	private IQueueLoadInfo m_loadInfo;
	private String name;
	
	public QueueHandler(Integer maxThreadNum, String name) {
		this(maxThreadNum, name, null);
	}
	
	public QueueHandler(final Integer maxThreadNum, final String name, final IQueueEndListener listener) {
		this(maxThreadNum, name, listener, null, null);
	}
	
	public QueueHandler(final Integer maxThreadNum, final String name, final IQueueEndListener listener, final Integer maxBackgroundNum, final IQueueLoadInfo loadInfo) {
		this(maxThreadNum, name, listener, maxBackgroundNum, loadInfo, true);
	}
	
	/**
	 * A null maxThreadNum becomes 10 and a null maxBackgroundNum becomes 3; the dispatcher is
	 * already running when this returns.
	 */
	public QueueHandler(final Integer maxThreadNum, final String name, final IQueueEndListener listener, final Integer maxBackgroundNum, final IQueueLoadInfo loadInfo, boolean isDaemon) {
		MAX_THREAD_NUM = maxThreadNum != null ? maxThreadNum : DEFAULT_LENGTH;		
		MAX_BACKGROUND_NUM = maxBackgroundNum != null ? maxBackgroundNum : DEFAULT_BACKGROUND_LENGTH;
		this.m_loadInfo = loadInfo;
		this.name = name;
		Thread handler = new Thread(createHandler(listener), ClassHelper.getThreadName(QueueHandler.class) + (name != null ? "-" + name : ""));	
		handler.setDaemon(isDaemon);
		handler.start();
	}
	
	public QueueHandler(final Integer maxThreadNum, final String name, final Integer maxBackgroundNum, final IQueueLoadInfo loadInfo) {
		this(maxThreadNum, name, null, maxBackgroundNum, loadInfo);
	}
		
	private Runnable createHandler(final IQueueEndListener listener) {
		return new Runnable() {
			@Override
			public void run() {
				boolean ended = false;
				while(!ended) {
					QueueItem toExecute = null;
					boolean isBackground = false;
					if(m_queue.size() <= 0 && m_queueBackground.size() <= 0) {
						synchronized (m_queueLock) {
							// Ends only when closed with no foreground item and no runner left;
							// the background queue was already seen empty by the branch test.
							ended = m_closed && m_queue.isEmpty() && m_threads.isEmpty() && m_threadsBackground.isEmpty();
							// the queues again under the lock that add notifies under: an item added since the check above is not missed
							if(!ended && m_queue.isEmpty() && m_queueBackground.isEmpty()) {
								try {
									m_queueLock.wait();
								} catch (InterruptedException e) {
								}
							}
						}
					} else {
						while(m_threads.size() + m_threadsBackground.size() >= MAX_THREAD_NUM) {
							synchronized(m_threadsLock) {
								try {
									// again under the lock that an ending runner notifies under: its end is not missed
									if(m_threads.size() + m_threadsBackground.size() >= MAX_THREAD_NUM) {
										m_threadsLock.wait();
									}
								} catch (InterruptedException e) {
								}
							}
						}
						
						// Example: MAX_THREAD_NUM 10, 4 foreground items and m_loadInfo reporting
						// 7 give load 7 and 3 free threads, so with MAX_BACKGROUND_NUM 3 a
						// background item is taken only while fewer than 3 background runners
						// exist.
						if(m_queueBackground.size() > 0
							&& m_threadsBackground.size() < Math.min(getFreeThreadsAmount(), MAX_BACKGROUND_NUM)
						) {
							isBackground = true;
							synchronized(m_queueBackground) {
								toExecute = m_queueBackground.remove(0);
							}
						} else if(m_queue.size() > 0) {
							synchronized(m_queue) {
								toExecute = m_queue.remove(0);
							}
						} else if(m_queueBackground.size() > 0) {
							// Background work is waiting but its limit is reached: wait up to a
							// minute, woken sooner by add or close, then re-evaluate, since
							// nothing here is notified when m_loadInfo's load falls.
							synchronized (m_queueLock) {
								try {
									m_queueLock.wait(1000 * 60);
								} catch (InterruptedException e) {
								}
							}
							continue;
						}
					}
					if(toExecute != null) {
						handleRunnable(toExecute, isBackground);
					}
				}
				// Runs on the dispatcher thread, once, after the loop ends.
				if(listener != null) {
					listener.queueEnded();
				}
			}

			private int getFreeThreadsAmount() {
				return MAX_THREAD_NUM - getLoad();
			}

			// Load is the larger of the foreground queue length and the reported load; a null
			// m_loadInfo or a null report counts only the queue.
			private int getLoad() {
				int load = m_queue.size();
				if(m_loadInfo != null) {
					Integer backgroundLoad = m_loadInfo.getLoad();
					if(backgroundLoad != null) {
						load = Math.max(load, backgroundLoad);
					}
				}
				return load;
			}
		};
	}
	
	public boolean add(final String key, final Runnable runnable) {
		return add(key, runnable, false);
	}
	
	public boolean add(final QueueItem item) {
		return add(item, false);
	}
	
	public boolean add(final String key, final Runnable runnable, final boolean background) {
		return add(new QueueItem(key, key, runnable), background);
	}

	public boolean add(final String key, final Runnable runnable, final boolean background, int priority) {
		return add(new QueueItem(key, key, runnable, priority), background);
	}
	
	/**
	 * Returns false only when closed; the notify wakes a dispatcher that is idle on an empty
	 * queue.
	 */
	public boolean add(final QueueItem item, final boolean background) {
		if(m_closed) {
			System.out.println("Can't add item to closed queue " + name);
			return false;
		}
		insert(item, background ? m_queueBackground : m_queue);
		synchronized (m_queueLock) {
			m_queueLock.notify();
		}
		return true;
	}	

	/**
	 * Scans back past lower priorities, so higher values go first and equal ones stay in arrival
	 * order: [5,3,3] plus 4 gives [5,4,3,3].
	 */
	private static void insert(QueueItem i, List<QueueItem> list) {
		synchronized (list) {
			int p = i.m_priority;
			int j = list.size() - 1;
			while ((j >= 0) && list.get(j).m_priority < p) j--;
			list.add(j + 1, i);
		}
	}

	/**
	 * The runner is listed before it starts, so the dispatcher's slot count already includes it.
	 */
	private void handleRunnable(final QueueItem item, final boolean background) {
		Thread runner = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					item.m_runnable.run();
				} catch(Throwable e) {
					ExceptionHelper.handleThrowable(e);
				} finally {
					// Removal, then the slot notify, lets the dispatcher start the next item; when
					// closed, the extra notify wakes it to see the last runner gone and end.
					synchronized (m_queueLock) {
						Thread thread = Thread.currentThread();
						if(background) {
							m_threadsBackground.remove(thread);
						} else {
							m_threads.remove(thread);
						}
					}
					synchronized (m_threadsLock) {
						m_threadsLock.notify();
					}
					if(m_closed) {
						synchronized (m_queueLock) {
							m_queueLock.notify();
						}
					}
				}
			}
		}, item.m_name);
		synchronized (m_queueLock) {
			if(background) {
				m_threadsBackground.add(runner);
			} else {
				m_threads.add(runner);
			}
		}
		runner.start();
	}
	
	/**
	 * Searches only the foreground queue, on a copy taken under its lock, and returns -1 for a
	 * null or unknown key.
	 */
	public int getQueueIndex(final String key) {
		int res = -1;
		if(null == key) return res;
		List<QueueItem> queue;
		synchronized (m_queue) {
			queue = new ArrayList<QueueItem>(m_queue);
		}
		for (int i = 0; i < queue.size(); i ++) {
			if(key.equals(queue.get(i).m_key)) {
				res = i;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Items already queued still run; later add calls return false.
	 */
	public void close() {
		System.out.println("close queue " + name);
		m_closed = true;
		synchronized (m_queueLock) {
			m_queueLock.notify();
		}
	}
	
	/**
	 * Returns whether the queue was closed and reopens it if it was.
	 */
	public boolean checkOpen() {
		boolean closed = m_closed;
		if(closed) {
			m_closed = false;
			synchronized (m_queueLock) {
				m_queueLock.notify();
			}
		}
		return closed;
	}

	/**
	 * Waiting plus running foreground items; the background pair is counted separately below.
	 */
	public int getQueueLoad() {
		return m_queue.size() + m_threads.size();
	}
	
	public int getBackgroundQueueLoad() {
		return m_queueBackground.size() + m_threadsBackground.size();
	}
	
	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append("foreThreads=");
		res.append(m_threads.size());
		res.append(" backThreads=");
		res.append(m_threadsBackground.size());
		res.append(" foreQueue=");
		res.append(m_queue.size());
		res.append(" backQueue=");
		res.append(m_queueBackground.size());
		return res.toString();
	}

	public String getName() {
		return name;
	}
	
	public void changeMaxThreadNum(int maxThreadNum) {
		MAX_THREAD_NUM = maxThreadNum;
	}
}
