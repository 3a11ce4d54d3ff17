/*
 * Keeps one preference set in two copies and keeps them in step: app-private SharedPreferences and
 * a store in a folder on external storage opened through d_2. The constructor loads both, compares
 * stored timestamps and copies one copy over the other. After that, putString and remove stage
 * changes in both editors, commit writes and reloads both, and getString reads the private copy
 * first. The timestamps live under the reserved keys "t" (set on commit unless preferSd) and "t2"
 * (stamped when the copies disagree).
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Map;

public class c_2 {
	public String prefsName = "";
	public String dirName = "";
	public boolean exclusive = false;
	public boolean storageReadable = false;
	public boolean storageWritable = false;
	public SharedPreferences privatePrefs = null;
	public b_2 externalPrefs = null;
	public SharedPreferences.Editor privateEditor = null;
	public b_2.a_2 externalEditor = null;
	public Context mContext = null;
	public d_2 externalDir = null;
	public boolean preferSd = false;

	/**
	 * Also stores the directory in externalDir, which commit uses to reload the external copy.
	 */
	private d_2 openExternalDir(String folderName) {
		File dir = makeExternalDir(folderName);
		if (dir != null) {
			externalDir = new d_2(dir.getAbsolutePath());
			return externalDir;
		}
		return null;
	}

	/**
	 * Builds <external storage root>/<folderName>, creating missing parents, and returns that path
	 * whether or not mkdirs succeeded.
	 */
	private File makeExternalDir(String folderName) {
		File sdContentDir = null;
		sdContentDir = Environment.getExternalStorageDirectory();
		if (sdContentDir != null) {
			File file = new File(String.format("%s%s%s",
					sdContentDir.getAbsolutePath(), File.separator, folderName));
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		}
		return null;
	}

	/**
	 * Replaces the external contents with the private ones. On an XmlPrefs editor, b() requests a
	 * clear that runs at commit before the staged entries. String, Integer, Long, Float and
	 * Boolean entries are copied, including "t" and "t2", so both copies end with equal stamps;
	 * entries of other types are left out.
	 */
	private void copy(SharedPreferences src, b_2 dest) {
		if (src == null || dest == null) {
			return;
		}
		b_2.a_2 dst_editor = dest.a();
		if (dst_editor == null) {
			return;
		}
		dst_editor.b();
		Map<String, ?> items = src.getAll();
		for (Map.Entry<String, ?> entry : items.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				dst_editor.a(key, (String) value);
			} else if (value instanceof Integer) {
				dst_editor.a(key, ((Integer) value).intValue());
			} else if (value instanceof Long) {
				dst_editor.a(key, ((Long) value).longValue());
			} else if (value instanceof Float) {
				dst_editor.a(key, ((Float) value).floatValue());
			} else if (value instanceof Boolean) {
				dst_editor.a(key, ((Boolean) value).booleanValue());
			}
		}
		dst_editor.commit();
	}

	/**
	 * Same as the copy above in the other direction: clears the private prefs and fills them from
	 * the external snapshot.
	 */
	private void copy(b_2 src, SharedPreferences dest) {
		if (src == null || dest == null) {
			return;
		}
		SharedPreferences.Editor dst_editor = dest.edit();
		if (dst_editor == null) {
			return;
		}
		dst_editor.clear();
		Map<String, ?> items = src.getAll();
		for (Map.Entry<String, ?> entry : items.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				dst_editor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				dst_editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				dst_editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				dst_editor.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				dst_editor.putBoolean(key, (Boolean) value);
			}
		}
		dst_editor.commit();
	}

	public c_2(Context context, String dir_name, String prefs_name,
			boolean exclusive, boolean prefer_sd) {
		this.exclusive = exclusive;
		this.preferSd = prefer_sd;
		this.prefsName = prefs_name;
		this.dirName = dir_name;
		this.mContext = context;
		long timestamp_prefs = 0;
		long timestamp_store = 0;

		if (this.mContext != null) {
			privatePrefs = mContext.getSharedPreferences(prefs_name,
					Context.MODE_PRIVATE);
			timestamp_prefs = privatePrefs.getLong("t", 0);
		}

		String status = null;
		try {
			status = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (f.isEmpty(status)) {
			storageReadable = storageWritable = false;
		} else {
			if (status.equals("mounted")) {
				// we can read/write the media
				storageWritable = storageReadable = true;
			} else if (status.equals("mounted_ro")) {
				// we can only read the media
				storageReadable = true;
				storageWritable = false;
			} else {
				// there is no sd card
				storageWritable = storageReadable = false;
			}
		}

		// The external copy is used only when storage is mounted, context is set and dir_name is
		// non-empty. Failures there are swallowed, so externalPrefs may stay null.
		if ((storageReadable || storageWritable) && mContext != null
				&& !f.isEmpty(dir_name)) {
			externalDir = openExternalDir(dir_name);
			if (externalDir != null) {
				// 获取sd卡 配置信息。
				try {
					// 获取sd卡配置文件的更新时间戳。
					externalPrefs = externalDir.a(prefs_name,
							Context.MODE_PRIVATE);
					timestamp_store = externalPrefs.getLong("t", 0);
					// 时间戳不一致，以最新的那个文件覆盖另一个文件；一致时以内部配置覆盖sd卡。
					if (!prefer_sd) {
						if (timestamp_prefs > timestamp_store) {
							// use to update external file.
							copy(privatePrefs, externalPrefs);
							// The re-fetch goes through d_2's cache, which re-reads the file once
							// a commit has marked the store modified.
							externalPrefs = externalDir.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (timestamp_prefs < timestamp_store) {
							// use to update private file.
							copy(externalPrefs, privatePrefs);
							privatePrefs = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (timestamp_prefs == timestamp_store) {
							// same timestamp.
							copy(privatePrefs, externalPrefs);
							externalPrefs = externalDir.a(
									prefs_name, Context.MODE_PRIVATE);
						}
					} else {
						// 先读取配置文件中的 t2 值。
						long t2_local_prefs = privatePrefs.getLong("t2", 0);
						// From here on, the t2 values replace the "t" stamps, so the stamping
						// check below compares t2. A zero means the copy has none. With local 500
						// and external 900, the first branch copies private over external. With
						// both zero, the final equal branch copies private over external.
						timestamp_prefs = t2_local_prefs;
						long t2_store_prefs = externalPrefs.getLong("t2", 0);
						timestamp_store = t2_store_prefs;
						if (t2_local_prefs < t2_store_prefs
								&& t2_local_prefs > 0) {
							copy(privatePrefs, externalPrefs);
							externalPrefs = externalDir.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs > t2_store_prefs
								&& t2_store_prefs > 0) {
							copy(externalPrefs, privatePrefs);
							privatePrefs = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs == 0 && t2_store_prefs > 0) {
							// sd 卡 优先。
							// 内部配置文件 没有T2值。
							copy(externalPrefs, privatePrefs);
							privatePrefs = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_store_prefs == 0 && t2_local_prefs > 0) {
							// 内部配置优先。
							// sd 文件中没有T2值。
							copy(privatePrefs, externalPrefs);
							externalPrefs = externalDir.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs == t2_store_prefs) {
							// sd 文件更新。
							copy(privatePrefs, externalPrefs);
							externalPrefs = externalDir.a(
									prefs_name, Context.MODE_PRIVATE);
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// Writes a fresh "t2" to both copies when the compared stamps differ or both are 0.
		// Without preferSd, any "t" mismatch triggers it; for example, private t=1000 with no
		// external file (0). With preferSd, it runs only when both t2 values were 0. Equal nonzero
		// stamps write nothing.
		if ((timestamp_prefs != timestamp_store)
				|| (timestamp_prefs == 0 && timestamp_store == 0)) {
			long timestamp_new = 0;
			timestamp_new = System.currentTimeMillis();
			if (!preferSd || (preferSd && timestamp_prefs == 0
					&& timestamp_store == 0)) {
				if (privatePrefs != null) {
					SharedPreferences.Editor editor = privatePrefs.edit();
					editor.putLong("t2", timestamp_new);
					editor.commit();
				}
				try {
					if (externalPrefs != null) {
						b_2.a_2 editor = externalPrefs.a();
						editor.a("t2", timestamp_new);
						editor.commit();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Creates each editor once and reuses it, and creates the external editor only when storage is
	 * writable. The final check may call commit() to create a missing external file, which also
	 * writes anything already staged.
	 */
	private void ensureEditors() {
		if (privateEditor == null && privatePrefs != null) {
			privateEditor = privatePrefs.edit();
		}
		if (storageWritable && externalEditor == null && externalPrefs != null) {
			externalEditor = externalPrefs.a();
		}
		externalFileExists();
	}

	/**
	 * For XmlPrefs, a_6 tests whether the backing file is on disk. When it is missing, commit()
	 * writes it out.
	 */
	private boolean externalFileExists() {
		if (externalPrefs != null) {
			boolean ret = externalPrefs.a_6();
			if (!ret) {
				commit(); // 创建新的sd卡配置文件。
			}
			return ret;
		}

		return false;
	}

	/**
	 * Returns false if either editor's commit fails. Without preferSd, the private copy is stamped
	 * "t" = now, which later constructor runs compare.
	 */
	public boolean commit() {
		boolean ret = true;
		long timestamp_now = System.currentTimeMillis();
		if (privateEditor != null) {
			if (!preferSd && privatePrefs != null) {
				privateEditor.putLong("t", timestamp_now);
			}
			if (!privateEditor.commit()) {
				ret = false;
			}
		}
		if (privatePrefs != null && mContext != null) {
			privatePrefs = mContext.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!f.isEmpty(state)) {
			// If storage became mounted after construction, the external copy is opened now and
			// filled by copy, which commits itself. The new editor starts with nothing staged.
			if (state.equals("mounted") && externalPrefs == null) {
				// 新建一个实例。
				d_2 dir = openExternalDir(dirName);
				if (dir != null) {
					externalPrefs = dir
							.a(prefsName,
									Context.MODE_PRIVATE);
					if (!preferSd) {
						copy(privatePrefs, externalPrefs);
					} else {
						copy(externalPrefs, privatePrefs);
					}
					externalEditor = externalPrefs.a();
				}
			} else if (state.equals("mounted") && externalEditor != null) {
				if (!externalEditor.commit()) {
					ret = false;
				}
			}
			// 重新获取sd卡配置文件。
			if (state.equals("mounted")
					|| (state.equals("mounted_ro") && externalPrefs != null)) {
				try {
					if (externalDir != null) {
						externalPrefs = externalDir.a(prefsName,
								Context.MODE_PRIVATE);
					}
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * 做一次同步 操作。
	 */
	public String getString(String key) {
		// Falls back to the external copy only when the private value is empty, and returns ""
		// when neither copy exists. The leading check may trigger a commit.
		externalFileExists();
		if (privatePrefs != null) {
			String ret = privatePrefs.getString(key, "");
			if (!f.isEmpty(ret))
				return ret;
		}
		if (externalPrefs != null) {
			return externalPrefs.getString(key, "");
		} else {
			return "";
		}
	}

	public void putString(String key, String value) {
		// "t" is reserved for the commit stamp and ignored here and in remove. Changes are only
		// staged and persist on commit().
		if (!f.isEmpty(key) && !key.equals("t")) {
			ensureEditors();
			if (privateEditor != null)
				privateEditor.putString(key, value);
			if (externalEditor != null)
				externalEditor.a(key, value);
		}
	}

	public void remove(String key) {
		if (!f.isEmpty(key) && !key.equals("t")) {
			ensureEditors();
			if (privateEditor != null)
				privateEditor.remove(key);
			// On the external editor, a(key) stages a removal marker.
			if (externalEditor != null)
				externalEditor.a(key);
		}
	}
}
