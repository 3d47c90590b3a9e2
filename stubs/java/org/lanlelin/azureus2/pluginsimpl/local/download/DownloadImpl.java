/*
 * Stand-in for the torrent engine's plugin view of a core download: its files (each with its core
 * file, for PluginCoreUtils.unwrap) with their progress, and channels that read a file's data as its
 * pieces arrive, telling the download where the file is read (the provider position).
 */
package org.lanlelin.azureus2.pluginsimpl.local.download;

import java.io.File;
import java.io.RandomAccessFile;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.impl.DownloadManagerImpl;
import org.lanlelin.azureus2.core3.download.impl.DownloadTransfer;
import org.lanlelin.azureus2.plugins.disk.DiskManagerChannel;
import org.lanlelin.azureus2.plugins.disk.DiskManagerEvent;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.disk.DiskManagerListener;
import org.lanlelin.azureus2.plugins.disk.DiskManagerRequest;
import org.lanlelin.azureus2.plugins.disk.IProcessor;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;
import org.lanlelin.azureus2.plugins.download.DownloadStats;
import org.lanlelin.azureus2.plugins.utils.PooledByteBuffer;
import org.lanlelin.azureus2.pluginsimpl.local.utils.PooledByteBufferImpl;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.util.CopyOnWriteList;

public class DownloadImpl implements Download {

	private final DownloadManager dm;
	private final DownloadTransfer transfer;

	public DownloadImpl(DownloadManager dm) {
		this.dm = dm;
		transfer = ((DownloadManagerImpl) dm).getTransfer();
	}

	@Override
	public DiskManagerFileInfo getDiskManagerFileInfo(int index) {
		return new FileInfo(index);
	}

	@Override
	public DownloadStats getStats() {
		return transfer::getRate;
	}

	@Override
	public String getSavePath() {
		return dm.getSaveLocation().getAbsolutePath();
	}

	public class FileInfo implements DiskManagerFileInfo {

		private final int index;

		FileInfo(int index) {
			this.index = index;
		}

		@Override
		public long getDownloaded() {
			return transfer.getDownloaded(index);
		}

		@Override
		public long getLength() {
			return transfer.getFileLength(index);
		}

		@Override
		public File getFile() {
			return transfer.getFile(index);
		}

		@Override
		public File getFile(boolean followLink) {
			// followLink is ignored here, so both getFile calls give the same file; the torrent
			// engine's getFile(true) follows a link set on the download's file to the file it
			// points to.
			return getFile();
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public byte[] getDownloadHash() throws DownloadException {
			try {
				return dm.getTorrent().getHash();
			} catch (Exception e) {
				throw new DownloadException("no torrent", e);
			}
		}

		@Override
		public Download getDownload() {
			return DownloadImpl.this;
		}

		/** The core view of this file. */
		public org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo getCoreFile() {
			return dm.getDiskManagerFileInfoSet().getFiles()[index];
		}

		@Override
		public DiskManagerChannel createChannel() {
			return new Channel();
		}

		private class Channel implements DiskManagerChannel {

			private volatile boolean destroyed;
			private volatile long position;

			@Override
			public DiskManagerRequest createRequest(IProcessor processor) {
				return new Request(processor);
			}

			@Override
			public DiskManagerFileInfo getFile() {
				return FileInfo.this;
			}

			@Override
			public long getPosition() {
				return position;
			}

			@Override
			public boolean isDestroyed() {
				return destroyed;
			}

			@Override
			public void destroy() {
				destroyed = true;
			}

			/** Reads [offset, offset + length) in chunks, each once its pieces are there; a wait event each second until then. */
			private class Request implements DiskManagerRequest {

				private final IProcessor processor;
				private final CopyOnWriteList<DiskManagerListener> listeners = new CopyOnWriteList<DiskManagerListener>();
				private long offset;
				private long length = -1;
				private int chunk = 128 * 1024;
				private volatile long at;
				private volatile boolean cancelled;

				Request(IProcessor processor) {
					this.processor = processor;
				}

				@Override
				public void setType(int type) {
					if (type != 1) {
						throw new RuntimeException("Not supported");
					}
				}

				@Override
				public void setOffset(long offset) {
					this.offset = offset;
					at = offset;
				}

				@Override
				public void setLength(long length) {
					this.length = length;
				}

				@Override
				public void setMaximumReadChunkSize(int size) {
					chunk = size;
				}

				private long end() {
					return length < 0 ? getLength() : offset + length;
				}

				@Override
				public long getAvailableBytes() {
					return Math.min(end() - at, transfer.getContiguous(index, at));
				}

				@Override
				public long getRemaining() {
					return end() - at;
				}

				@Override
				public void run() {
					try {
						if (end() > getLength()) {
							throw new Exception("Premature end of stream: past the end of the file");
						}
						byte[] buffer = new byte[chunk];
						for (long waited = 0; at < end();) {
							if (cancelled || destroyed || (processor != null && processor.isOutdated())) {
								throw new CancelException();
							}
							transfer.setReadPosition(index, at);
							int ready = (int) Math.min(chunk, getAvailableBytes());
							if (ready == 0) {
								if (waited++ % 10 == 0) {
									send(new Event(3, at, 0, null, null));
								}
								Thread.sleep(100);
								continue;
							}
							try (RandomAccessFile raf = new RandomAccessFile(FileInfo.this.getFile(), "r")) {
								raf.seek(at);
								raf.readFully(buffer, 0, ready);
							}
							position = at + ready - 1;
							send(new Event(1, at, ready, new PooledByteBufferImpl(buffer, 0, ready), null));
							at += ready;
						}
					} catch (Throwable e) {
						send(new Event(2, at, 0, null, e));
					}
				}

				@Override
				public void cancel() {
					cancelled = true;
				}

				@Override
				public void setUserAgent(String agent) {
				}

				@Override
				public void addListener(DiskManagerListener listener) {
					listeners.add(listener);
				}

				@Override
				public void removeListener(DiskManagerListener listener) {
					listeners.remove(listener);
				}

				private void send(DiskManagerEvent event) {
					for (DiskManagerListener l : listeners) {
						l.eventOccurred(event);
					}
				}

				private class Event implements DiskManagerEvent {

					private final int type;
					private final long offset;
					private final int length;
					private final PooledByteBuffer buffer;
					private final Throwable failure;

					Event(int type, long offset, int length, PooledByteBuffer buffer, Throwable failure) {
						this.type = type;
						this.offset = offset;
						this.length = length;
						this.buffer = buffer;
						this.failure = failure;
					}

					@Override
					public int getType() {
						return type;
					}

					@Override
					public DiskManagerRequest getRequest() {
						return Request.this;
					}

					@Override
					public long getOffset() {
						return offset;
					}

					@Override
					public int getLength() {
						return length;
					}

					@Override
					public PooledByteBuffer getBuffer() {
						return buffer;
					}

					@Override
					public Throwable getFailure() {
						return failure;
					}
				}
			}
		}
	}
}
