/*
 * Builds the rows of a two-level friend list, one row per friend group and one per friend, and
 * wires each row to menus and dialogs that create, rename and delete groups and move or delete
 * friends. The parallel lists groups and itemInfos hold the data: entry i of itemInfos holds the
 * users shown under group name i. Each change posts a text command to FriendGroupServlet from a
 * new thread and reads the reply. On success it edits both lists, then sends a numbered message to
 * the handler given by setListener, so that handler must be set before any request or notify call.
 * Expanding a group only toggles the visibility of a view that the activity finds by id.
 */
package com.pelvivo.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.configer.BaseUrl;
import com.pelvivo.data.MyApp;
import com.pelvivo.entity.User;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.view.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends nothing: callers ask it for group and child views by position and read its lists back
 * through the getters.
 */
public class MyFriendListViewAdapter {
	/**
	 * Supplies the application object, from which every request takes the login user's id, and
	 * finds the expanding list views by id.
	 */
	public Activity activity;
	/**
	 * Used for every toast, alert dialog and progress dialog this class shows.
	 */
	private Context context;
	private LayoutInflater layoutInflater;

	/**
	 * Group names in display order. Their indexes line up with those of itemInfos, and every add
	 * or remove below changes both lists at the same index to keep that true.
	 */
	private List<String> groups = new ArrayList<String>();
	/**
	 * One user list per group. The constructor replaces both initial lists with the caller's own,
	 * so edits made here are seen by whoever passed them in.
	 */
	private List<List<User>> itemInfos = new ArrayList<List<User>>();
	/**
	 * Target group picked in the move-friend dialog. It is written on the UI thread by each choice
	 * click and read later by the request thread when it builds the body.
	 */
	private int selectGroupIndex = 0;
	/**
	 * Receives every result and notify message. It stays null until setListener runs.
	 */
	private MyExpandableListView.MyHandler myHandler;

	/**
	 * Keeps the given lists as they are, without copying, so the caller and this object share
	 * them.
	 */
	public MyFriendListViewAdapter(Activity activity, Context context,
			LayoutInflater layoutInflater, List<String> groups,
			List<List<User>> itemInfos) {
		this.activity = activity;
		this.context = context;
		this.layoutInflater = layoutInflater;
		this.groups = groups;
		this.itemInfos = itemInfos;
	}

	public void setListener(MyExpandableListView.MyHandler myHandler) {
		this.myHandler = myHandler;
	}

	/**
	 * Inflates a new group row on every call rather than reusing convertView. The incoming
	 * convertView is returned only when building the row throws, after a toast showing the
	 * exception message. The row's id is the group index and its tag is the expand flag, which the
	 * click listener reads back. The index is fixed into every listener created here.
	 */
	public View getGroupView(final int index, boolean isExpand, View convertView) {
		try {
			final View view = layoutInflater.inflate(R.layout.group, null);
			view.setId(index);
			view.setClickable(true);
			view.setFocusable(true);
			// Stored as a Boolean so that the click handler can parse it back through toString.
			view.setTag(isExpand);
			ImageView iv = (ImageView) view.findViewById(R.expandlv_group.ivGroup);
			iv.setImageResource(R.drawable.point_normal);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag, not the isExpand argument, holds the current state, because the
					// handler rewrites the tag after each toggle.
					boolean isExpand = Boolean.parseBoolean(v.getTag()
							.toString());
					try {
						ImageView iv;
						if (isExpand) {
							isExpand = false;
							iv = (ImageView) v
									.findViewById(R.expandlv_group.ivGroup);
							iv.setImageResource(R.drawable.point_normal);
							// The child list for a group is found by id arithmetic: listView1 plus
							// the row id plus one, so group 2 looks up listView1 + 3. Any
							// exception, such as no view with that id, is caught below and skips
							// the tag update, so the next click sees the old state.
							View view = activity
									.findViewById(R.expandlv_group.listView1
											+ v.getId() + 1);
							view.setVisibility(View.GONE);
						} else {
							isExpand = true;
							iv = (ImageView) v
									.findViewById(R.expandlv_group.ivGroup);
							iv.setImageResource(R.drawable.group_point_focus);
							View view = activity
									.findViewById(R.expandlv_group.listView1
											+ v.getId() + 1);
							view.setVisibility(View.VISIBLE);
						}
						// Saved last, so the next click reads the state just applied.
						v.setTag(isExpand);
					} catch (Exception e) {

					}
				}
			});
			//when long click group item,show context menu to manage friend group.
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Three fixed items. The listeners below attach by position 0, 1 and 2, which
					// match the order in which the items are added here.
					menu.setHeaderTitle("分组管理");
					menu.add(0,0,0,"创建分组");
					menu.add(0,1,1,"修改分组");
					menu.add(0,2,2,"删除分组");
					
					menu.getItem(0).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// The dialog body is a fresh inflation of the create layout
									// each time the item is chosen, so no earlier input carries
									// over.
									final View dialogView = layoutInflater
											.inflate(
													R.layout.create_friend_group,
													null);
									//alert dialog:create friend group
									new AlertDialog.Builder(context)
											.setTitle("创建分组")
											.setView(dialogView)
											.setPositiveButton(
													"确认创建",
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																int which) {
															// The trimmed name must have 1 to 10 characters. "
															// ab " passes as "ab", while an empty or
															// 11-character name gets a toast and
															// AlertDialogShowController with false; the cancel
															// button passes true instead.
															final EditText etGroupName = (EditText) dialogView
																	.findViewById(R.create_friend_group_id.etGroupName);
															if (etGroupName
																	.getText()
																	.toString()
																	.trim()
																	.length() <= 0) {
																Toast.makeText(
																		context,
																		"请输入分组名称",
																		Toast.LENGTH_SHORT)
																		.show();
																CommonMethod
																		.AlertDialogShowController(
																				dialog,
																				false);
															} else if (etGroupName
																	.getText()
																	.toString()
																	.trim()
																	.length() > 10) {
																Toast.makeText(
																		context,
																		"新分组名称不能超过10个字符",
																		Toast.LENGTH_SHORT)
																		.show();
																CommonMethod
																		.AlertDialogShowController(
																				dialog,
																				false);
															} else {
																// ProgressDialog.show already puts the dialog on
																// screen. It is dismissed at the end of the worker
																// thread whatever the outcome.
																final ProgressDialog p_dialog = ProgressDialog
																		.show(context,
																				"",
																				"正在创建分组...");
																p_dialog.show();
																// send request to
																// create friend
																// group.
																new Thread() {
																	public void run() {
																		int connectCounter = 0;
																		int responseCode = -1;
																		// Body format is command&userId&name, for example
																		// createFriendGroup&12&Work for user 12 naming a
																		// group Work. The name is read from the field again
																		// inside the thread.
																		String dataStr = "createFriendGroup&"
																				+ ((MyApp) activity
																						.getApplication())
																						.getLoginUser()
																						.getUserId()
																				+ "&"
																				+ etGroupName
																						.getText()
																						.toString()
																						.trim();
																		BaseUrl bu = new BaseUrl();
																		while (responseCode == -1
																				&& connectCounter < 3) {
																			// Each pass opens its own connection, and the
																			// finally block below disconnects it on every path.
																			HttpURLConnection connection = null;
																			try {
																				// The address is the BaseUrl prefix plus
																				// FriendGroupServlet, the same servlet every request
																				// in this class uses.
																				URL url = new URL(
																						bu.baseUrlStr
																								+ "FriendGroupServlet");
																				connection = (HttpURLConnection) url
																						.openConnection();
																				// Enabling output makes HttpURLConnection send the
																				// written body as a POST.
																				connection
																						.setDoOutput(true);
																				connection
																						.connect();
																				// Counted after connect succeeds, so a connect that
																				// throws leaves the count unchanged.
																				++connectCounter;
																				OutputStream os = connection
																						.getOutputStream();
																				os.write(dataStr
																						.getBytes("utf-8"));
																				os.flush();
																				os.close();
																				// Reading the status waits for the server's reply to
																				// the body just written.
																				responseCode = connection
																						.getResponseCode();
																				if (responseCode == HttpURLConnection.HTTP_OK) {
																					InputStream is = connection
																							.getInputStream();
																					// Reads into a fixed 1024-byte buffer and decodes
																					// all of it. The bytes never filled stay zero, and
																					// trim() removes those trailing NUL characters
																					// because they are below the space character.
																					byte[] b = new byte[1024];
																					is.read(b);
																					is.close();
																					String data = new String(
																							b, 0,
																							b.length,
																							"utf-8")
																							.trim();
																					// Keeps the text between the first { and the first
																					// }, so a reply of {success} becomes success.
																					// Without both braces, any single brace is simply
																					// stripped.
																					if (data
																							.contains("{")
																							&& data.contains("}")) {
																						data = data
																								.substring(
																										data.indexOf("{") + 1,
																										data.indexOf("}"));
																					} else {
																						data = data
																								.replace(
																										"{",
																										"")
																								.replace(
																										"}",
																										"");
																					}
																					// Empty, exists and fail replies each send text
																					// message 0 and then message 9 with the dialog.
																					// Exists is tested before success, so a reply
																					// containing both counts as exists. A reply matching
																					// none of the three words sends nothing.
																					if (data
																							.length() > 0) {
																						if (data.contains("exists")) {
																							//alert:this user already have a same friend group.
																							Message message = myHandler.obtainMessage(0,"已存在同名称的好友分组");
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(9,dialog);
																							myHandler.sendMessage(message);
																						} else if (data.contains("success")) {
																							//alert:create friend group successed.
																							Message message = myHandler.obtainMessage(0,"创建分组成功");
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(8,dialog);
																							myHandler.sendMessage(message);
																							// Both lists grow by one at the end so they stay
																							// aligned. Message 3 then carries the new last
																							// index, for example 4 when there were four groups
																							// before.
																							groups.add(etGroupName.getText().toString().trim());
																							itemInfos.add(new ArrayList<User>());
																							message = myHandler.obtainMessage(3,groups.size() - 1);
																							myHandler.sendMessage(message);
																						} else if (data.contains("fail")) {
																							//alert:create friend group failed.
																							Message message = myHandler.obtainMessage(0,"创建好友分组失败，请再试一次");
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(9,dialog);
																							myHandler.sendMessage(message);
																						}
																					} else {
																						//alert:create friend group failed.
																						Message message = myHandler.obtainMessage(0,"创建好友分组失败，请再试一次");
																						myHandler.sendMessage(message);
																						message = myHandler.obtainMessage(9,dialog);
																						myHandler.sendMessage(message);
																					}
																				} else {
																					// A status other than 200 is reported exactly like a
																					// fail reply.
																					Message message = myHandler.obtainMessage(0,"创建好友分组失败，请再试一次");
																					myHandler.sendMessage(message);
																					message = myHandler.obtainMessage(9,dialog);
																					myHandler.sendMessage(message);
																				}
																			} catch (MalformedURLException e) {
																				// URL and I/O failures send only a text message.
																				// Neither sends message 9 with the dialog.
																				Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络链接是否可用");
																				myHandler.sendMessage(message);
																			} catch (IOException e) {
																				Message message = myHandler.obtainMessage(0,"提交数据失败，请检查网络链接是否可用");
																				myHandler.sendMessage(message);
																			} finally {
																				if (connection != null) {
																					// Releases the connection whether the request
																					// succeeded, failed or threw.
																					connection.disconnect();
																				}
																			}
																			break;
																		}
																		if (responseCode == -1 && connectCounter >= 3) {
																			//alert:the request is timeout.
																			Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
																			myHandler.sendMessage(message);
																			message = myHandler.obtainMessage(9,dialog);
																			myHandler.sendMessage(message);
																		}
																		// Reached after every outcome, since each exception
																		// is caught inside the loop.
																		p_dialog.dismiss();
																	}
																}.start();
															}
														}
													})
											.setNegativeButton(
													"放弃创建",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Cancel passes true where invalid input passes
															// false.
															CommonMethod
																	.AlertDialogShowController(
																			dialog,
																			true);
														}
													}).show();
									// Returning false leaves the item unconsumed, so the
									// activity's normal context item handling also runs.
									return false;
								}
							});
					//alert dialog:modify friend group name
					menu.getItem(1).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									final View dialogView = layoutInflater
											.inflate(
													R.layout.create_friend_group,
													null);
									// Reuses the create layout and its name field for the new
									// name.
									new AlertDialog.Builder(context)
											.setTitle("修改分组名称")
											.setView(dialogView)
											.setPositiveButton(
													"确认修改",
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																int which) {
															// Same 1 to 10 character rule on the trimmed name as
															// the create dialog.
															final EditText etGroupName = (EditText) dialogView
																	.findViewById(R.create_friend_group_id.etGroupName);
															if (etGroupName
																	.getText()
																	.toString()
																	.trim()
																	.length() <= 0) {
																Toast.makeText(
																		context,
																		"请输入新分组名称",
																		Toast.LENGTH_SHORT)
																		.show();
																CommonMethod
																		.AlertDialogShowController(
																				dialog,
																				false);
															} else if (etGroupName
																	.getText()
																	.toString()
																	.trim()
																	.length() > 10) {
																Toast.makeText(
																		context,
																		"新分组名称不能超过10个字符",
																		Toast.LENGTH_SHORT)
																		.show();
																CommonMethod
																		.AlertDialogShowController(
																				dialog,
																				false);
															} else {
																final ProgressDialog p_dialog = ProgressDialog
																		.show(context,
																				"",
																				"正在修改分组名称...");
																p_dialog.show();
																// send request
																// to modify
																// friend group
																// name
																new Thread() {
																	public void run() {
																		int connectCounter = 0;
																		int responseCode = -1;
																		// Body is modifyFriendGroup&userId&oldName&newName.
																		// The old name is groups.get(index), where index is
																		// the position this row was built for.
																		String dataStr = "modifyFriendGroup&"
																				+ ((MyApp) activity
																						.getApplication())
																						.getLoginUser()
																						.getUserId()
																				+ "&"
																				+ groups.get(index)
																				+ "&"
																				+ etGroupName
																						.getText()
																						.toString()
																						.trim();
																		BaseUrl bu = new BaseUrl();
																		while (responseCode == -1
																				&& connectCounter < 3) {
																			HttpURLConnection connection = null;
																			try {
																				URL url = new URL(
																						bu.baseUrlStr
																								+ "FriendGroupServlet");
																				connection = (HttpURLConnection) url
																						.openConnection();
																				connection
																						.setDoOutput(true);
																				connection
																						.connect();
																				++connectCounter;
																				OutputStream os = connection
																						.getOutputStream();
																				os.write(dataStr
																						.getBytes("utf-8"));
																				os.flush();
																				os.close();
																				responseCode = connection
																						.getResponseCode();
																				if (responseCode == HttpURLConnection.HTTP_OK) {
																					InputStream is = connection
																							.getInputStream();
																					byte[] b = new byte[1024];
																					is.read(b);
																					is.close();
																					String data = new String(
																							b, 0,
																							b.length,
																							"utf-8")
																							.trim();
																					// Same brace parsing as the create request, for
																					// example {exists} becomes exists.
																					if (data
																							.contains("{")
																							&& data.contains("}")) {
																						data = data
																								.substring(
																										data.indexOf("{") + 1,
																										data.indexOf("}"));
																					} else {
																						data = data
																								.replace(
																										"{",
																										"")
																								.replace(
																										"}",
																										"");
																					}
																					if (data
																							.length() > 0) {
																						if (data.contains("exists")) {
																							//modify friend group name failed,there already existed a same name.
																							Message message = myHandler.obtainMessage(0,"已存在同名称的好友分组");
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(9,dialog);
																							myHandler.sendMessage(message);
																						} else if (data.contains("success")) {
																							//modify friend group name success.
																							Message message = myHandler.obtainMessage(8,dialog);
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(0,"修改分组成功");
																							myHandler.sendMessage(message);
																							// Removing and then adding at the same index
																							// replaces the name in place, so no other group
																							// shifts. Message 4 carries that index.
																							groups.remove(index);
																							groups.add(index,etGroupName.getText().toString().trim());
																							message = myHandler.obtainMessage(4,index);
																							myHandler.sendMessage(message);
																						} else if (data.contains("fail")) {
																							//modify friend group name failed.
																							Message message = myHandler.obtainMessage(0,"修改分组失败，请再试一次");
																							myHandler.sendMessage(message);
																							message = myHandler.obtainMessage(9,dialog);
																							myHandler.sendMessage(message);
																						}
																					} else {
																						//modify friend group name failed.
																						Message message = myHandler.obtainMessage(0,"修改分组失败，请再试一次");
																						myHandler.sendMessage(message);
																						message = myHandler.obtainMessage(9,dialog);
																						myHandler.sendMessage(message);
																					}
																				} else {
																					// A status other than 200 sends the same text and
																					// message 9 as a fail reply.
																					Message message = myHandler.obtainMessage(0,"修改分组失败，请再试一次");
																					myHandler.sendMessage(message);
																					message = myHandler.obtainMessage(9,dialog);
																					myHandler.sendMessage(message);
																				}
																			} catch (MalformedURLException e) {
																				Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络链接是否可用");
																				myHandler.sendMessage(message);
																			} catch (IOException e) {
																				Message message = myHandler.obtainMessage(0,"提交数据失败，请再试一次");
																				myHandler.sendMessage(message);
																			} finally {
																				if (connection != null) {
																					connection.disconnect();
																				}
																			}
																			break;
																		}
																		if (responseCode == -1 && connectCounter >= 3) {
																			Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
																			myHandler.sendMessage(message);
																			message = myHandler.obtainMessage(9,dialog);
																			myHandler.sendMessage(message);
																		}
																		// Dismissed after every outcome, including caught
																		// exceptions.
																		p_dialog.dismiss();
																	}
																}.start();
															}
														}
													})
											.setNegativeButton(
													"放弃修改",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															CommonMethod
																	.AlertDialogShowController(
																			dialog,
																			true);
														}
													}).show();
									return false;
								}
							});
					//alert dialog:delete friend group
					menu.getItem(2).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Refuses only when there is exactly one group and it holds
									// exactly one user. Every other case reaches the confirm
									// dialog.
									if (groups.size() == 1 && itemInfos.get(index).size() == 1) {
										//alert:you can not delete your default friend group
										Toast.makeText(context, "系统默认分组不能删除",1).show();
									} else {
										//alert dialog:confirm to delete
										new AlertDialog.Builder(context)
												.setTitle("删除分组")
												.setMessage("删除分组后，分组内的好友将会同时被删除，确定要删除该分组?")
												.setPositiveButton(
														"确认删除",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	final DialogInterface dialog,
																	int which) {
																// No name check is needed here; the group to delete
																// is the one this row was built for.
																final ProgressDialog p_dialog = ProgressDialog.show(context, "", "正在删除分组...");
																p_dialog.show();
																// send request to delete friend group
																new Thread() {
																	public void run() {
																		int connectCounter = 0;
																		int responseCode = -1;
																		// Body is deleteFriendGroup&userId&groupName, with
																		// the name read at the moment the thread runs.
																		String dataStr = "deleteFriendGroup&"
																				+ ((MyApp) activity
																						.getApplication())
																						.getLoginUser()
																						.getUserId()
																				+ "&"
																				+ groups.get(index);
																		BaseUrl bu = new BaseUrl();
																		while (responseCode == -1
																				&& connectCounter < 3) {
																			HttpURLConnection connection = null;
																			try {
																				URL url = new URL(
																						bu.baseUrlStr + "FriendGroupServlet");
																				connection = (HttpURLConnection) url.openConnection();
																				connection.setDoOutput(true);
																				connection.connect();
																				++connectCounter;
																				OutputStream os = connection.getOutputStream();
																				os.write(dataStr.getBytes("utf-8"));
																				os.flush();
																				os.close();
																				responseCode = connection.getResponseCode();
																				if (responseCode == HttpURLConnection.HTTP_OK) {
																					InputStream is = connection.getInputStream();
																					byte[] b = new byte[1024];
																					is.read(b);
																					is.close();
																					String data = new String(b, 0, b.length, "utf-8").trim();
																					if (data.contains("{")
																							&& data.contains("}")) {
																						data = data.substring(data.indexOf("{") + 1,data.indexOf("}"));
																					} else {
																						data = data.replace("{", "").replace("}", "");
																					}
																					if (data.length() > 0) {
																						// Only success and fail are tested, so an exists
																						// reply or any other word sends nothing. None of the
																						// delete paths send message 9.
																						if (data.contains("success")) {
																							//alert:delete friend group success
																							Message message = myHandler.obtainMessage(0,"删除好友分组成功");
																							myHandler.sendMessage(message);
																							// Drops the name and the user list at the same
																							// index, keeping the lists aligned. Message 5 then
																							// carries the removed index.
																							groups.remove(index);
																							if (itemInfos.get(index) != null) {
																								itemInfos.remove(index);
																							}
																							message = myHandler.obtainMessage(5,index);
																							myHandler.sendMessage(message);
																						} else if (data.contains("fail")) {
																							//alert:delete friend group failed
																							Message message = myHandler.obtainMessage(0,"删除好友分组失败，请再试一次");
																							myHandler.sendMessage(message);
																						}
																					} else {
																						Message message = myHandler.obtainMessage(0,"删除好友分组失败，请再试一次");
																						myHandler.sendMessage(message);
																					}
																				} else {
																					// A status other than 200 gets the same text message
																					// as a fail reply.
																					Message message = myHandler.obtainMessage(0,"删除好友分组失败，请再试一次");
																					myHandler.sendMessage(message);
																				}
																			} catch (MalformedURLException e) {
																				Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络链接是否可用");
																				myHandler.sendMessage(message);
																			} catch (IOException e) {
																				Message message = myHandler.obtainMessage(0,"提交数据失败，请再试一次");
																				myHandler.sendMessage(message);
																			} finally {
																				if (connection != null) {
																					connection.disconnect();
																				}
																			}
																			break;
																		}
																		if (responseCode == -1
																				&& connectCounter >= 3) {
																			Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
																			myHandler.sendMessage(message);
																		}
																		// Closes the progress dialog after every outcome.
																		p_dialog.dismiss();
																	};
																}.start();
															}
														})
												.setNegativeButton("放弃删除",
														null).show();
									}
									return false;
								}
							});
				}});
			// Only a login user id above zero opens the group menu. Returning true consumes the
			// long press either way, so no further long-click handling follows.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (((MyApp) activity.getApplication())
							.getLoginUser().getUserId() > 0) {
						//show context menu to manage friend group.only for user-not-tourist
						view.showContextMenu();
					}
					
					return true;
				}
			});
			
			TextView tv = (TextView) view.findViewById(R.expandlv_group.tvGroup);
			// An index outside groups throws here and ends in the catch below.
			tv.setText(groups.get(index));
			convertView = view;
		} catch (Exception e) {
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(context, e.getMessage(), 0).show();
		}
		return convertView;
	}

	/**
	 * groupPosition and childPosition are fixed when the view is built; the move and delete
	 * handlers below look the friend's current place up again (groupOf).
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView) {
		try {
			// A new row is inflated on every call; convertView is not reused.
			View view = layoutInflater.inflate(R.layout.friend_item, null);
			// The user object, not its position, is captured by every listener below. A null entry
			// leaves the photo and text fields as inflated.
			final User user = itemInfos.get(groupPosition).get(childPosition);
			if (user != null) {
				ImageView ivFriendPhoto = (ImageView) view
						.findViewById(R.friend_item_id.ivPerson);
				ivFriendPhoto.setImageBitmap(user.getPhoto());
				TextView tvPetName = (TextView) view
						.findViewById(R.friend_item_id.tvPetName);
				// replace removes every occurrence of the text null, so a stored value of "null"
				// shows as empty.
				tvPetName.setText(user.getPetName().replace("null", ""));
				TextView tvRemark = (TextView) view
						.findViewById(R.friend_item_id.tvRemark);
				tvRemark.setText(user.getRemark().replace("null", ""));
			}
			//onclick: load friend user detailed data
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Only ids above zero load details; any other id just gets a toast.
						if (user.getUserId() > 0) {
							//load user detailed data for only-user(not tourist)
							final ProgressDialog dialog = ProgressDialog.show(context, "", "正在加载好友的详细资料...");
							dialog.show();
							new Thread() {
								public void run() {
									// LoadUserInfo receives the handler, the context, the friend's
									// id and the application, and runs on this worker thread.
									CommonMethod cm = new CommonMethod();
									cm.LoadUserInfo(
											myHandler,
											context,
											user.getUserId(),
											activity.getApplication());
									// Dismissed only after LoadUserInfo returns.
									dialog.dismiss();
								};
							}.start();
						} else {
							Toast.makeText(context, "用户为游客身份,暂无用户的详细资料",Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Catches exceptions thrown while starting the load on the UI thread;
						// errors inside the worker thread do not reach it.
						Toast.makeText(context, "加载用户资料失败，请检查网络连接设置是否正确",Toast.LENGTH_LONG).show();
					}
				}
			});
			//create context-menu to manage friend relation
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Items get ids 1 and 2, but the listeners below attach by position 0 and 1.
					menu.setHeaderTitle("好友管理");
					menu.add(0, 1, 1, "移动好友到");
					menu.add(0, 2, 2, "删除好友");
					menu.getItem(0).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									//the dialog opens with the first group checked
									selectGroupIndex = 0;
									// The choice list is a snapshot of the group names taken when
									// the dialog opens. which is an index into that array and
									// therefore into groups.
									new AlertDialog.Builder(context)
											.setTitle("移动好友到")
											.setSingleChoiceItems(groups.toArray(new String[0]),0,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														// Only clicks change the choice, so confirming
														// without a click moves to group 0.
														selectGroupIndex = which;
													}
											})
											.setPositiveButton("移动好友",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														final ProgressDialog p_dialog = ProgressDialog.show(context, "", "正在移动好友到新的分组...");
														p_dialog.show();
														//send request to move the friend to other friend group.
														new Thread() {
															public void run() {
																// where the friend is now: earlier moves and deletes shift the places this view was built with
																int groupPosition = groupOf(user);
																// indexOf finds the friend's current row within the
																// group that groupOf returned.
																int childPosition = itemInfos.get(groupPosition).indexOf(user);
																int connectCounter = 0;
																int responseCode = -1;
																// Body is
																// moveFriendGroup&userId&currentGroupName&targetGroupName&friendId.
																String dataStr = "moveFriendGroup&"
																		+ ((MyApp) activity.getApplication()).getLoginUser().getUserId() 
																		+ "&"
																		+ groups.get(groupPosition)
																		+ "&"
																		+ groups.get(selectGroupIndex)
																		+ "&"
																		+ user.getUserId();
																BaseUrl bu = new BaseUrl();
																while (responseCode == -1 && connectCounter < 3) {
																	HttpURLConnection connection = null;
																	try {
																		URL url = new URL(
																				bu.baseUrlStr+ "FriendGroupServlet");
																		connection = (HttpURLConnection) url.openConnection();
																		connection.setDoOutput(true);
																		connection.connect();
																		// Counted after connect, as in the group requests.
																		++connectCounter;
																		OutputStream os = connection.getOutputStream();
																		os.write(dataStr.getBytes("utf-8"));
																		os.flush();
																		os.close();
																		responseCode = connection.getResponseCode();
																		if (responseCode == HttpURLConnection.HTTP_OK) {
																			InputStream is = connection.getInputStream();
																			byte[] b = new byte[1024];
																			is.read(b);
																			is.close();
																			// Decodes the whole 1024-byte buffer; trim() drops
																			// the unfilled zero bytes.
																			String data = new String(b, 0, b.length,"utf-8").trim();
																			if (data.contains("{")
																					&& data.contains("}")) {
																				data = data.substring(
																						data.indexOf("{") + 1,
																						data.indexOf("}"));
																			} else {
																				data = data.replace("{",
																						"").replace("}", "");
																			}
																			if (data.length() > 0) {
																				// Only success and fail are tested; any other reply
																				// sends nothing.
																				if (data.contains("success")) {
																					Message message = myHandler.obtainMessage(0,"已经将好友移动到新分组");
																					myHandler.sendMessage(message);
																					//modify the index of friend group at the same time when notify the UI change 
																					itemInfos.get(groupPosition).remove(childPosition);
																					itemInfos.get(selectGroupIndex).add(user);
																					message = myHandler.obtainMessage(6,selectGroupIndex);
																					message.arg1 = groupPosition;
																					message.arg2 = childPosition;
																					myHandler.sendMessage(message);
																				} else if (data.contains("fail")) {
																					Message message = myHandler.obtainMessage(0,"移动好友到新分组失败，请再试一次");
																					myHandler.sendMessage(message);
																				}
																			} else {
																				// An empty reply gets the same text message as a
																				// fail reply.
																				Message message = myHandler.obtainMessage(0,"移动好友到新分组失败，请再试一次");
																				myHandler.sendMessage(message);
																			}
																		} else {
																			Message message = myHandler.obtainMessage(0,"移动好友到新分组失败，请再试一次");
																			myHandler.sendMessage(message);
																		}
																	} catch (MalformedURLException e) {
																		Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络链接是否可用");
																		myHandler.sendMessage(message);
																	} catch (IOException e) {
																		Message message = myHandler.obtainMessage(0,"提交数据失败，请再试一次");
																		myHandler.sendMessage(message);
																	} finally {
																		if (connection != null) {
																			connection.disconnect();
																		}
																	}
																	break;
																}
																if (responseCode == -1 && connectCounter >= 3) {
																	Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
																	myHandler.sendMessage(message);
																}
																// Closes the progress dialog after every outcome.
																p_dialog.dismiss();
															};
														}.start();
													}
												})
											.setNegativeButton("放弃", null).show();
									return false;
								}
							});
					menu.getItem(1).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									//delete friend:confirm, then send request to delete friend.
									new AlertDialog.Builder(context)
											.setTitle("删除好友")
											.setMessage("确定要删除该好友?")
											.setPositiveButton("确认删除",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														final ProgressDialog p_dialog = ProgressDialog.show(context, "", "正在删除...");
														p_dialog.show();
														//send request to delete friend
														new Thread() {
															public void run() {
																// where the friend is now: earlier moves and deletes shift the places this view was built with
																int groupPosition = groupOf(user);
																// The current row, looked up again so that earlier
																// removals in the same group do not misplace it.
																int childPosition = itemInfos.get(groupPosition).indexOf(user);
																int connectCounter = 0;
																int responseCode = -1;
																// Body is deleteFriend&userId&groupName&friendId.
																String dataStr = "deleteFriend&"
																		+ ((MyApp) activity.getApplication()).getLoginUser().getUserId()
																		+ "&"
																		+ groups.get(groupPosition)
																		+ "&"
																		+ user.getUserId();
																BaseUrl bu = new BaseUrl();
																while (responseCode == -1 && connectCounter < 3) {
																	HttpURLConnection connection = null;
																	try {
																		URL url = new URL(bu.baseUrlStr
																				+ "FriendGroupServlet");
																		connection = (HttpURLConnection) url.openConnection();
																		connection.setDoOutput(true);
																		connection.connect();
																		++connectCounter;
																		OutputStream os = connection.getOutputStream();
																		os.write(dataStr.getBytes("utf-8"));
																		os.flush();
																		os.close();
																		responseCode = connection.getResponseCode();
																		if (responseCode == HttpURLConnection.HTTP_OK) {
																			InputStream is = connection.getInputStream();
																			byte[] b = new byte[1024];
																			is.read(b);
																			is.close();
																			String data = new String(b, 0, b.length,"utf-8").trim();
																			if (data.contains("{")
																					&& data.contains("}")) {
																				data = data.substring(data.indexOf("{") + 1,
																						data.indexOf("}"));
																			} else {
																				data = data.replace("{","").replace("}", "");
																			}
																			if (data.length() > 0) {
																				// Only success and fail are tested; any other reply
																				// sends nothing.
																				if (data.contains("success")) {
																					//alert:delete successed
																					Message message = myHandler.obtainMessage(0,"删除好友成功");
																					myHandler.sendMessage(message);
																					// The friend leaves its current group. Message 7
																					// carries that group and row in arg1 and arg2, with
																					// an empty string as obj.
																					itemInfos.get(groupPosition).remove(childPosition);
																					message = myHandler.obtainMessage(7,"");
																					message.arg1 = groupPosition;
																					message.arg2 = childPosition;
																					myHandler.sendMessage(message);
																				} else if (data.contains("fail")) {
																					//alert:delete failed
																					Message message = myHandler.obtainMessage(0,"删除好友失败，请再试一次");
																					myHandler.sendMessage(message);
																				}
																			} else {
																				Message message = myHandler.obtainMessage(0,"删除好友失败，请再试一次");
																				myHandler.sendMessage(message);
																			}
																		} else {
																			// A status other than 200 gets the same text message
																			// as a fail reply.
																			Message message = myHandler.obtainMessage(0,"删除好友失败，请再试一次");
																			myHandler.sendMessage(message);
																		}
																	} catch (MalformedURLException e) {
																		Message message = myHandler.obtainMessage(0,"向服务器发送请求失败，请检查网络链接是否可用");
																		myHandler.sendMessage(message);
																	} catch (IOException e) {
																		Message message = myHandler.obtainMessage(0,"提交数据失败，请再试一次");
																		myHandler.sendMessage(message);
																	} finally {
																		if (connection != null) {
																			connection.disconnect();
																		}
																	}
																	break;
																}
																if (responseCode == -1 && connectCounter >= 3) {
																	Message message = myHandler.obtainMessage(0,"请求超时，请再试一次");
																	myHandler.sendMessage(message);
																}
																// Closes the progress dialog after every outcome.
																p_dialog.dismiss();
															};
														}.start();
													}
												})
										.setNegativeButton("放弃删除", null).show();
									return false;
								}
							});
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Compares ids, so an entry whose id equals the login user's never opens the
					// menu. The long press is consumed either way.
					if (((MyApp) activity.getApplication())
							.getLoginUser().getUserId() != user.getUserId()) {
						//no context menu on the login user's own item
						v.showContextMenu();
					}
					return true;
				}
			});
			convertView = view;
		} catch (Exception e) {
			// Duration 0 is Toast.LENGTH_SHORT. On failure the incoming convertView is returned.
			Toast.makeText(context, e.getMessage(), 0).show();
		}
		return convertView;
	}

	//get group items
	public List<String> getGroupData() {
		// Returns the live list, so a caller that adds or removes a name must make the same change
		// in itemInfos.
		return this.groups;
	}

	//get items of every group
	public List<List<User>> getItemsData() {
		// Returns the live list of lists shared with the constructor's caller.
		return this.itemInfos;
	}
	
	//notify dataset change of group
	public void notifyGroupDataSetChanged() {
		// Message 3 carries the last group index, the same message sent after a create, so it fits
		// a group appended at the end. With no groups it carries -1.
		Message message = myHandler.obtainMessage(3,groups.size() - 1);
		myHandler.sendMessage(message);
	}

	//notify dataset change of all the items of all group.
	public void notifyItemsDataSetChanged() {
		// arg1 is the last group's index and arg2 is its last row. With 3 groups whose last holds
		// 5 users, arg1 is 2 and arg2 is 4. An empty last group gives arg2 -1, and no groups at
		// all make getItemsSize(-1) throw.
		Message message = myHandler.obtainMessage(1,"");
		message.arg1 = groups.size() - 1;
		message.arg2 = getItemsSize(message.arg1) - 1;
		myHandler.sendMessage(message);
	}
	
	//notify dataset change of single item
	public void notifyItemDataChanged(int groupIndex, int childIndex) {
		// Message 2 carries the caller's group and row unchanged, with an empty string as obj.
		Message message = myHandler.obtainMessage(2,"");
		message.arg1 = groupIndex;
		message.arg2 = childIndex;
		myHandler.sendMessage(message);
	}

	//the group that holds the user now, -1 if none
	private int groupOf(User user) {
		// Scans the groups in order and returns the first whose list contains the user, compared
		// with equals.
		for (int i = 0; i < itemInfos.size(); i++) {
			if (itemInfos.get(i).contains(user)) return i;
		}
		return -1;
	}

	//get group size
	public int getGroupSize() {
		// Equals itemInfos.size() as long as every change updates both lists together.
		return groups.size();
	}
	
	//get item size of the assigned group.
	public int getItemsSize(int groupIndex) {
		// Throws IndexOutOfBoundsException for an index outside itemInfos, including -1.
		return itemInfos.get(groupIndex).size();
	}
}
