/*
 * Keeps saved login accounts on the device in two files under the activity's files directory.
 * USER_COUNT0 holds the account count and the selected index as two ints, and USER_INFO holds
 * three UTF strings per account. init must run first, because it sets the directory and loads both
 * files into the static counters and the flat accounts vector. Save and update calls rewrite
 * USER_INFO from that vector, and pickAccount returns the triple at the selected index.
 */
package com.game.storage;

import android.app.Activity;

import com.game.core.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * 账号信息本地持久化
 */
public final class AccountStore {

/*
 * 基本操作：
 * 1.	从本地文件读取已登录过的账号信息（USER_INFO）
 * 2.	保存账号信息至本地
 * 3.	读取、保存选择账号索引（USER_COUNT0）
 * 4.	切换账号
 */
	
	private static AccountStore m_instance;

	File dir;

	private static int accountCount;		// 所有账号数量
	private static int selectedIndex;	// 当前选定账号索引
	
	private final int maxAccounts = 3;
	
	// 每个账号按三个字符串依次存放
	Vector accounts = new Vector();
	
	private AccountStore() {
		return;
	}

	public static final AccountStore getInstance() {
		if (m_instance == null) {
			m_instance = new AccountStore();
		}

		return m_instance;
	}

	// 从本地加载可以登录的账号信息列表
	private void loadAccounts() {
		accounts.clear();
		
		if (accountCount > 0) {
			File fu = new File(dir, "USER_INFO");
			if (fu.exists()) {
				try {
					FileInputStream fis = new FileInputStream(fu);
					DataInputStream dis = new DataInputStream(fis);

					int i_s = 0;
					// Exactly accountCount triples are read. Each triple is added only after all
					// three strings are read, so the vector always holds whole accounts.
					while (i_s < accountCount) {
						String u = dis.readUTF();
						String p = dis.readUTF();
						String acc = dis.readUTF();

						accounts.addElement(u);
						accounts.addElement(p);
						accounts.addElement(acc);

						i_s++;
					}
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
					// 读取不完整时，按已读取的账号数量修正计数器、账号索引
					accountCount = accounts.size() / 3;
					// Example: a stored count of 3 with only two complete triples on disk gives
					// accountCount 2, and a selected index of 2 drops to 1.
					if (selectedIndex >= accountCount) {
						selectedIndex = accountCount - 1;
					}
				}
			} else {
				// 未检测到已存在本地账号信息文件，重置计数器、账号索引
				accountCount = 0;
				selectedIndex = -1;
			}
		}
	}
	
	// 保存账号数量、选定账号索引
	private void saveCounters() {
		try {
			File fc0 = new File(dir, "USER_COUNT0");
			FileOutputStream fos0 = new FileOutputStream(fc0);
			DataOutputStream dos0 = new DataOutputStream(fos0);
			
			dos0.writeInt(accountCount);
			dos0.writeInt(selectedIndex);
			dos0.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化并读取当前本地持久化账号信息
	public final void init(Activity activity) {
		dir = activity.getFilesDir();

		accountCount = 0;
		selectedIndex = -1;

		File fc = new File(dir, "USER_COUNT0");
		boolean fc_note = false;
		if (fc.exists()) {
			try {
				FileInputStream fis = new FileInputStream(fc);
				DataInputStream dis = new DataInputStream(fis);

				accountCount = dis.readInt();
				selectedIndex = dis.readInt();

				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
				fc_note = true;
			}
		} else {
			fc_note = true;
		}

		// A missing or unreadable counter file means no accounts and no selection.
		if (fc_note) {
			accountCount = 0;
			selectedIndex = -1;
		}
		loadAccounts();
		return;
	}

	// 更新现存指定账号的信息
	public final void updateAccountValue(String username, String new_pwd) {
		int size = accounts.size();
		// Every triple whose first string matches has its second string replaced. USER_INFO is
		// then rewritten in full, even when nothing matched.
		for (int m = 0; m < size; m += 3) {
			String name = (String) accounts.elementAt(m);
			if (name.equals(username)) {
				accounts.setElementAt(new_pwd, m + 1);
			}
		}

		try {
			File fl = new File(dir, "USER_INFO");
			FileOutputStream fos = new FileOutputStream(fl);
			DataOutputStream dos = new DataOutputStream(fos);

			int i_us = 0;
			int i_as = accounts.size();
			while (i_us < i_as) {
				dos.writeUTF((String) accounts.elementAt(i_us));
				i_us++;
			}

			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 保存新账号信息
	public final void saveAccount(String account, String psd, String value) {
		int size = accounts.size();
		for (int m = 0; m < size; m += 3) {
			String account0 = (String) accounts.elementAt(m);
			String psd0 = (String) accounts.elementAt(m + 1);
			String value0 = (String) accounts.elementAt(m + 2);

			// An identical triple is only selected and the counters are saved; USER_INFO is not
			// rewritten.
			if (account0.equals(account) && psd0.equals(psd) && value0.equals(value)) {
				selectedIndex = m / 3;
				saveCounters();
				return;
			}
		}

		accounts.add(account);
		accounts.add(psd);
		accounts.add(value);

		try {
			File fl = new File(dir, "USER_INFO");
			FileOutputStream fos = new FileOutputStream(fl);
			DataOutputStream dos = new DataOutputStream(fos);

			int i_us = 0;
			int i_as = accounts.size();
			while (i_us < i_as) {
				dos.writeUTF((String) accounts.elementAt(i_us));
				i_us++;
			}

			// The new account becomes the selection: with 2 accounts it gets index 2, and the
			// count becomes 3.
			selectedIndex = accountCount;
			accountCount++;

			dos.close();
			saveCounters();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	// 切换当前锁定的账号
	public final String[] pickAccount(boolean switch0) {
		// Returns three empty strings when there are no accounts.
		String[] acc = new String[3];
		acc[0] = "";
		acc[1] = "";
		acc[2] = "";

		if (accountCount > 0) {			
			if (switch0) {
				// 切换时，若已选择至列表最后，重置计数器
				selectedIndex = ++selectedIndex > (accountCount - 1) ? 0 : selectedIndex;
				saveCounters();
			}

			acc[0] = (String) accounts.elementAt(selectedIndex * 3);
			acc[1] = (String) accounts.elementAt(selectedIndex * 3 + 1);
			acc[2] = (String) accounts.elementAt(selectedIndex * 3 + 2);
		}

		// Switching with at most one account shows the STR_NO_OTHER_USER toast.
		if(accountCount <= 1 && switch0){
			Strings.showToast(Strings.get("STR_NO_OTHER_USER"), 2000);
		}
		
		return acc;
	}

}
