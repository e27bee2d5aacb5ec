package com.game.message;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.net.Packet;

public final class MailRequest extends BaseRequest
{
	/**
	 * 获得信件列表, listMail
	 * 
	 * @param avatarId
	 * @param start
	 * @param limit
	 * @param mailType
	 * @param type
	 * @throws DataException 
	 */
	public static Packet requestMailList(final String avatarId, int start, int limit, final String mailType, final String type) throws DataException
	{
		DataObject data = new DataObject();
		data.put("start", start);
		data.put("limit", limit);
		data.put("mailType", mailType);
		data.put("type", type);
		return buildRequest(avatarId, "listMail", data.toString());
	}

	/**
	 * getMailAttach
	 * 
	 * @param avatarId
	 * @param mailId
	 * @param index
	 * @throws DataException 
	 */
	public static Packet requestMailAttach(final String avatarId, String mailId, int index) throws DataException
	{
		DataObject data = new DataObject();
		data.put("gId", mailId);
		data.put("index", index);
		return buildRequest(avatarId, "getMailAttach", data.toString());
	}

	/**
	 * delMail
	 * 
	 * @param avatarId
	 * @param type
	 * @param gid
	 * @throws DataException 
	 */
	public static Packet requestDeleteMail(final String avatarId, String type, JsonArray gid) throws DataException
	{
		DataObject data = new DataObject();
		data.put("type", type);
		data.put("data", gid);
		return buildRequest(avatarId, "delMail", data.toString());
	}

	/**
	 * 发送邮件, sendMail
	 * 
	 * @param avatarId
	 * @param content
	 * @param mailType
	 * @param dstSvrId
	 * @param srcName
	 * @param attach only sent when not null
	 * @param title
	 * @param dstAvatarName
	 * @throws DataException 
	 */
	public static Packet requestSendMail(String avatarId, final String content, final String mailType, final int dstSvrId, String srcName, final JsonArray attach,
										 String title, String dstAvatarName) throws DataException
	{
		DataObject data = new DataObject();
		data.put("content", content);
		data.put("mailType", mailType);
		data.put("dstSvrId", dstSvrId);
		data.put("srcName",srcName);
		if (attach != null) 
		{
			data.put("attach", attach);
		}
		data.put("title", title);
		data.put("dstName", dstAvatarName);
		data.put("needPay",0);
		return buildRequest(avatarId, "sendMail", data.toString());
	}
}
