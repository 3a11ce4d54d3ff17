/*
 * Loads and saves named preference files <name>.xml in one directory and caches one XmlPrefs per
 * file. The method a(name, mode) returns the cached store unless a commit has marked it modified.
 * Otherwise it first restores a leftover .bak over the main file, then reads the file and either
 * refreshes or creates the cache entry. XmlEditor stages changes and, under the static sharedLock,
 * applies them to the store's map, rewrites the file through a backup and notifies listeners.
 */
package com.ta.utdid2.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import common.util.text.format.StringFormatter;

import org.xmlpull.v1.XmlPullParserException;

public class d_2 {

	// 缓存。
	public HashMap<File, XmlPrefs> cache = new HashMap<File, XmlPrefs>();

	public File directory;// 当前保存 所有配置文件的目录。

	public static final Object sharedLock = new Object();// shared lock.

	// 实例lock。
	public final Object lock = new Object();

	/**
	 * Rejects a null or empty path; the directory itself is not created here.
	 */
	public d_2(String path) {
		if (path != null && path.length() > 0) {
			directory = new File(path);
		} else {
			throw new RuntimeException("Directory can not be empty");
		}
	}

	private File getDirectory() {
		synchronized (lock) {
			return directory;
		}
	}

	/**
	 * A name containing a separator is refused, so every file stays directly inside the directory.
	 */
	private File makeFile(File directory, String fileName) {
		if (fileName.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException(StringFormatter.concat("File ", fileName,
					" contains a path separator"));
		}
		return new File(directory, fileName);
	}

	private File getPrefsFile(String fileName) {
		File dir = getDirectory();
		return makeFile(dir, StringFormatter.join(fileName, ".xml"));
	}

	/**
	 * The backup sits beside its data file with ".bak" appended, e.g. prefs.xml.bak.
	 */
	public static File a(File prefsFile) {

		// 备份的SharedPreference文件，需要和正常的文件保存在同级目录下。
		return new File(prefsFile.getPath() + ".bak");
	}

	/**
	 * The cache lookup and insert each hold sharedLock, but reading happens outside it. If two
	 * threads both read, the second insert finds the first entry and keeps it. A modified cached
	 * store is refreshed in place by replaceMap. If the file is absent or unreadable, map stays
	 * null: a new store starts empty and an existing one keeps its old map.
	 */
	public b_2 a(String name, int mode) {
		XmlPrefs sp = null;
		File file = getPrefsFile(name);
		synchronized (sharedLock) {
			sp = cache.get(file);
			if (sp != null && !sp.isModified()) {
				return sp;
			}
		}
		File backup = a(file);
		// A backup still present means the last write never finished, so it replaces the main file
		// before reading.
		if (backup.exists()) {
			file.delete();
			backup.renameTo(file);
		}
		HashMap map = null;
		if (file.exists() && file.canRead()) {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				map = e.a(stream);
			} catch (XmlPullParserException xe) {
				try {
					stream.close();
					stream = new FileInputStream(file);
					stream.read(new byte[stream.available()]);
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Throwable t) {
						// ignore
					}
				}

			}
		}
		synchronized (sharedLock) {
			if (sp != null) {
				sp.replaceMap(map);
			} else {
				sp = cache.get(file);
				if (sp == null) {
					sp = new XmlPrefs(file, mode, map);
					cache.put(file, sp);
				}
			}
		}
		return sp;
	}

	/**
	 * Exposes the lock that guards the cache and every commit.
	 */
	public static Object a_6() {
		return sharedLock;
	}

	public static File b(File prefsFile) {
		return a(prefsFile);
	}

	private static final class XmlPrefs implements
			b_2 {
		public Map map;

		// 写入文件后置为 true，下次获取时重新读取文件。
		public boolean modified = false;

		/**
		 * A null map becomes an empty HashMap; listeners are held as weak keys.
		 */
		public XmlPrefs(File file, int mode, Map initialContents) {
			this.file = file;
			backupFile = d_2.a(file);
			this.mode = mode;
			this.map = (null == initialContents) ? new HashMap()
					: initialContents;
			changeListeners = new WeakHashMap<b_2.b_3, Object>();
		}

		/**
		 * On failure, creates the parent directory with mkdir (one level) and retries once; null
		 * means the file could not be opened.
		 */
		private FileOutputStream openOutput(File file) {
			FileOutputStream result;
			try {
				result = new FileOutputStream(file);
			} catch (FileNotFoundException e1) {
				File parent = file.getParentFile();
				if (!parent.mkdir()) {
					return null;
				}
				try {
					result = new FileOutputStream(file);
				} catch (FileNotFoundException e2) {
					return null;
				}

			}
			return result;
		}

		/**
		 * An existing file becomes the .bak unless a backup already exists, in which case that
		 * older backup is kept and the file is deleted. The backup is removed only after the new
		 * file is written and closed. On failure, the partial file is deleted so the next load
		 * restores from .bak.
		 */
		private boolean writeFile() {
			boolean ret = false;
			if (file.exists()) {
				if (!backupFile.exists()) {
					if (!file.renameTo(backupFile)) {
						return false;
					}
				} else {
					file.delete();
				}
			}

			FileOutputStream str = null;
			try {
				str = openOutput(file);
				if (str == null)
					return false;
				e.a(map, str);
				str.close();
				backupFile.delete();
				ret = true;
			} catch (Exception ex) {
				try {
					str.close();
				} catch (Exception ignore) {
				}
				if (file.exists()) {
					file.delete();
				}
			}
			return ret;
		}

		public final class XmlEditor implements b_2.a_2 {
			public final Map<String, Object> changes = new HashMap<String, Object>();
			public boolean clearRequested = false;

			@Override
			public b_2.a_2 a(String key, String value) {
				synchronized (this) {
					changes.put(key, value);
					return this;
				}
			}

			// 将自身作为删除标记。
			@Override
			public b_2.a_2 a(String key) {
				synchronized (this) {
					changes.put(key, this);
					return this;
				}
			}

			@Override
			public b_2.a_2 a(String key, float value) {
				synchronized (this) {
					changes.put(key, value);
					return this;
				}
			}

			@Override
			public b_2.a_2 a(String key, int value) {
				synchronized (this) {
					changes.put(key, value);
					return this;
				}
			}

			@Override
			public b_2.a_2 a(String key, long value) {
				synchronized (this) {
					changes.put(key, value);
					return this;
				}
			}

			@Override
			public b_2.a_2 a(String key, boolean value) {
				synchronized (this) {
					changes.put(key, value);
					return this;
				}
			}

			@Override
			public b_2.a_2 b() {
				synchronized (this) {
					clearRequested = true;
					return this;
				}
			}

			/**
			 * Under sharedLock, a requested clear runs first, then staged changes apply, the
			 * staging map empties and the file is rewritten. Success marks the store modified so
			 * the next d_2.a re-reads it. Listeners, snapshotted under the lock, are called after
			 * it is released, once per changed key in reverse iteration order, whether or not the
			 * write succeeded.
			 */
			@Override
			public boolean commit() {
				boolean success = false;
				boolean hasListeners;

				HashSet listeners = null;
				List keysModified = null;

				synchronized (d_2.sharedLock) {
					// 先判断监听者。
					hasListeners = d_2.XmlPrefs.listenersOf(
							d_2.XmlPrefs.this).size() > 0;
					if (hasListeners) {
						keysModified = new ArrayList();
						listeners = new HashSet(d_2.XmlPrefs.listenersOf(
								d_2.XmlPrefs.this).keySet());
					}

					synchronized (this) {
						if (clearRequested) {
							d_2.XmlPrefs.mapOf(
									d_2.XmlPrefs.this).clear();
							clearRequested = false;
						}

						for (Map.Entry<String, Object> e : changes
								.entrySet()) {
							String k = e.getKey();
							Object v = e.getValue();
							if (v == this) {
								d_2.XmlPrefs.mapOf(
										d_2.XmlPrefs.this).remove(k);
							} else {
								d_2.XmlPrefs.mapOf(
										d_2.XmlPrefs.this).put(k, v);
							}

							if (hasListeners) {
								keysModified.add(k);
							}
						}

						changes.clear();
					}

					// 从内存文件中拷贝到存储文件中。
					success = d_2.XmlPrefs.writeFileOf(d_2.XmlPrefs.this);
					if (success) {
						d_2.XmlPrefs.this.setModified(true);
					}
				}

				if (hasListeners) {
					int i = keysModified.size() - 1;
					while (i >= 0) {
						String key = (String) keysModified.get(i);
						Iterator<b_2.b_3> it = listeners.iterator();

						while (it.hasNext()) {
							b_2.b_3 listener = it.next();
							if (listener != null) {
								listener.a(d_2.XmlPrefs.this,
										key);
							}
						}

						i--;
					}
				}
				return success;
			}
		}

		/** 数据文件 */
		public final File file;
		/** 备份文件 */
		public final File backupFile;
		/** 配置文件 模式 */
		public final int mode;

		public static final Object c = new Object();

		// 监听者。
		public WeakHashMap<b_2.b_3, Object> changeListeners;

		public static Map mapOf(d_2.XmlPrefs prefs) {
			return prefs.map;
		}

		public static WeakHashMap listenersOf(d_2.XmlPrefs prefs) {
			return prefs.changeListeners;
		}

		public static boolean writeFileOf(d_2.XmlPrefs prefs) {
			return prefs.writeFile();
		}

		public void replaceMap(Map val) {
			if (val != null) {
				synchronized (this) {
					map = val;
				}
			}

		}

		public void setModified(boolean modified) {
			synchronized (this) {
				this.modified = modified;
			}
		}

		/**
		 * Checks the disk each call through a File rebuilt from the absolute path.
		 */
		@Override
		public boolean a_6() {
			File file = this.file;
			if (file != null)
				file = new File(file.getAbsolutePath());
			return file != null ? file.exists() : false;
		}

		public boolean isModified() {
			synchronized (this) {
				return modified;
			}
		}

		/**
		 * Returns a copy, so callers can iterate it while commits change the map.
		 */
		@Override
		public Map<String, ?> getAll() {
			synchronized (this) {
				return new HashMap<String, Object>(map);
			}
		}

		/**
		 * A value of another type under key makes the cast throw ClassCastException.
		 */
		@Override
		public long getLong(String key, long l) {
			synchronized (this) {
				Long v = (Long) map.get(key);
				return v != null ? v : l;
			}
		}

		@Override
		public String getString(String key, String defValue) {
			synchronized (this) {
				String v = (String) map.get(key);
				return v != null ? v : defValue;
			}
		}

		@Override
		public b_2.a_2 a() {
			return this.new XmlEditor();
		}

	}
}
