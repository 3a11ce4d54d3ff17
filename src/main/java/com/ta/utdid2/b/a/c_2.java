package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Map;

/**
 * Keeps a private SharedPreferences file and a copy of it in a directory on external storage. The
 * two are synced on construction and again on commit.
 */
public class c_2 {
	public String a = "";
	public String b = "";
	public boolean c = false;
	public boolean d = false;
	public boolean e = false;
	public SharedPreferences a_6 = null;
	public b_2 a_7 = null;
	public SharedPreferences.Editor a_8 = null;
	public b_2.a_2 a_9 = null;
	public Context mContext = null;
	public d_2 a_10 = null;
	public boolean f_3 = false;

	private d_2 a(String dirName2) {
		File dir = a_6(dirName2);
		if (dir != null) {
			a_10 = new d_2(dir.getAbsolutePath());
			return a_10;
		}
		return null;
	}

	private File a_6(String dirName2) {
		File sdContentDir = null;
		sdContentDir = Environment.getExternalStorageDirectory();
		if (sdContentDir != null) {
			File file = new File(String.format("%s%s%s",
					sdContentDir.getAbsolutePath(), File.separator, dirName2));
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;
		}
		return null;
	}

	/**
	 * Replaces everything in dest with src. Only String, Integer, Long, Float and Boolean values
	 * are copied; values of other types are dropped.
	 */
	private void a(SharedPreferences src, b_2 dest) {
		if (src == null || dest == null) {
			return;
		}
		b_2.a_2 dst_editor = dest.a();
		if (dst_editor == null) {
			return;
		}
		dst_editor.b();
		Map<String, ?> items = (Map<String, ?>) src.getAll();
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
	 * Same as above, in the opposite direction.
	 */
	private void a(b_2 src, SharedPreferences dest) {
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
			String key = (String) entry.getKey();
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
		this.c = exclusive;
		this.f_3 = prefer_sd;
		this.a = prefs_name;
		this.b = dir_name;
		this.mContext = context;
		long timestamp_prefs = 0;
		long timestamp_store = 0;

		if (this.mContext != null) {
			a_6 = mContext.getSharedPreferences(prefs_name,
					Context.MODE_PRIVATE);
			timestamp_prefs = a_6.getLong("t", 0);
		}

		String status = null;
		try {
			status = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// d means external storage is readable, and e means it is writable.
		if (f.isEmpty(status)) {
			d = e = false;
		} else {
			if (status.equals("mounted")) {
				// we can read/write the media
				e = d = true;
			} else if (status.equals("mounted_ro")) {
				// we can only read the media
				d = true;
				e = false;
			} else {
				// there is no sd card
				e = d = false;
			}
		}

		// The external copy is used only when storage is mounted, context is set and dir_name is
		// non-empty. Failures there are swallowed, so a_7 may stay null.
		if ((d || e) && mContext != null
				&& !f.isEmpty(dir_name)) {
			a_10 = a(dir_name);
			if (a_10 != null) {
				// 获取sd卡 配置信息。
				try {
					// 获取sd卡配置文件的更新时间戳。
					a_7 = a_10.a(prefs_name,
							Context.MODE_PRIVATE);
					timestamp_store = a_7.getLong("t", 0);
					// 时间戳不一致，以最新的那个文件覆盖另一个文件；一致时以内部配置覆盖sd卡。
					if (!prefer_sd) {
						// Without prefer_sd the "t" stamps decide: the newer side overwrites the
						// older, and a tie copies private to external. After each copy the
						// destination is reloaded so that reads see the copied values.
						if (timestamp_prefs > timestamp_store) {
							// use to update external file.
							a(a_6, a_7);
							a_7 = a_10.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (timestamp_prefs < timestamp_store) {
							// use to update private file.
							a(a_7, a_6);
							a_6 = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (timestamp_prefs == timestamp_store) {
							// same timestamp.
							a(a_6, a_7);
							a_7 = a_10.a(
									prefs_name, Context.MODE_PRIVATE);
						}
					} else {
						// 先读取配置文件中的 t2 值。
						long t2_local_prefs = a_6.getLong("t2", 0);
						// These overwrite the "t" values, so the stamping check below compares t2
						// instead.
						timestamp_prefs = t2_local_prefs;
						long t2_store_prefs = a_7.getLong("t2", 0);
						timestamp_store = t2_store_prefs;
						// With prefer_sd, the side with the smaller non-zero t2 overwrites the
						// other. A zero t2 means that side has none and it never wins. Equal
						// values, including both zero, copy private to external.
						if (t2_local_prefs < t2_store_prefs
								&& t2_local_prefs > 0) {
							a(a_6, a_7);
							a_7 = a_10.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs > t2_store_prefs
								&& t2_store_prefs > 0) {
							a(a_7, a_6);
							a_6 = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs == 0 && t2_store_prefs > 0) {
							// sd 卡 优先。
							// 内部配置文件 没有T2值。
							a(a_7, a_6);
							a_6 = mContext.getSharedPreferences(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_store_prefs == 0 && t2_local_prefs > 0) {
							// 内部配置优先。
							// sd 文件中没有T2值。
							a(a_6, a_7);
							a_7 = a_10.a(
									prefs_name, Context.MODE_PRIVATE);
						} else if (t2_local_prefs == t2_store_prefs) {
							// sd 文件更新。
							a(a_6, a_7);
							a_7 = a_10.a(
									prefs_name, Context.MODE_PRIVATE);
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// When the compared stamps differ or both are zero, a fresh t2 is written to both files.
		// With prefer_sd this happens only when both were zero, so an existing t2 is kept.
		if ((timestamp_prefs != timestamp_store)
				|| (timestamp_prefs == 0 && timestamp_store == 0)) {
			long timestamp_new = 0;
			timestamp_new = System.currentTimeMillis();
			if (!f_3 || (f_3 && timestamp_prefs == 0
					&& timestamp_store == 0)) {
				if (a_6 != null) {
					SharedPreferences.Editor editor = a_6.edit();
					editor.putLong("t2", timestamp_new);
					editor.commit();
				}
				try {
					if (a_7 != null) {
						b_2.a_2 editor = a_7.a();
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
	 * Creates the editors lazily. The external editor is created only when storage was writable at
	 * construction.
	 */
	private void b() {
		if (a_8 == null && a_6 != null) {
			a_8 = a_6.edit();
		}
		if (e && a_9 == null && a_7 != null) {
			a_9 = a_7.a();
		}
		b_5();
	}

	/**
	 * Returns whether the external file exists. When it does not, commit() is run.
	 */
	private boolean b_5() {
		if (a_7 != null) {
			boolean ret = a_7.a_6();
			if (!ret) {
				commit(); // 创建新的sd卡配置文件。
			}
			return ret;
		}

		return false;
	}

	/**
	 * Writes pending private edits first and stamps "t" with the current time unless prefer_sd is
	 * set. Returns false if either commit fails.
	 */
	public boolean commit() {
		boolean ret = true;
		long timestamp_1 = System.currentTimeMillis();
		if (a_8 != null) {
			if (!f_3 && a_6 != null) {
				a_8.putLong("t", timestamp_1);
			}
			if (!a_8.commit()) {
				ret = false;
			}
		}
		if (a_6 != null && mContext != null) {
			a_6 = mContext.getSharedPreferences(a,
					Context.MODE_PRIVATE);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!f.isEmpty(state)) {
			// Storage that was mounted after construction gets its external copy now. The copy is
			// filled from the private file, or, with prefer_sd, copied over the private file,
			// replacing what was just committed there.
			if (state.equals("mounted") && a_7 == null) {
				// 新建一个实例。
				d_2 dir = a(b);
				if (dir != null) {
					a_7 = dir
							.a(a,
									Context.MODE_PRIVATE);
					if (!f_3) {
						a(a_6, a_7);
					} else {
						a(a_7, a_6);
					}
					a_9 = a_7.a();
				}
			} else if (state.equals("mounted") && a_9 != null) {
				if (!a_9.commit()) {
					ret = false;
				}
			}
			// 重新获取sd卡配置文件。
			if (state.equals("mounted")
					|| (state.equals("mounted_ro") && a_7 != null)) {
				// Reload so that reads see the file just written.
				try {
					if (a_10 != null) {
						a_7 = a_10.a(a,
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
		// The private value wins. An empty private value falls back to the external copy, and a
		// missing key yields "" rather than null.
		b_5();
		if (a_6 != null) {
			String ret = a_6.getString(key, "");
			if (!f.isEmpty(ret))
				return ret;
		}
		if (a_7 != null) {
			return a_7.getString(key, "");
		} else {
			return "";
		}
	}

	public void putString(String key, String value) {
		// "t" is reserved for the sync timestamp and empty keys are ignored. Edits are only staged
		// until commit().
		if (!f.isEmpty(key) && !key.equals("t")) {
			b();
			if (a_8 != null)
				a_8.putString(key, value);
			if (a_9 != null)
				a_9.a(key, value);
		}
	}

	public void remove(String key) {
		if (!f.isEmpty(key) && !key.equals("t")) {
			b();
			if (a_8 != null)
				a_8.remove(key);
			if (a_9 != null)
				a_9.a(key);
		}
	}
}
