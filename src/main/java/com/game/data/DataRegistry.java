/*
 * Keeps process-wide caches reached through one lazily created instance: vehicle data by gid, book
 * data objects by bookId, and a list of vehicle ids for each owner gid. addVehicle fills both the
 * vehicle table and the owner list. mergeVehicle and setVehicleField touch only the vehicle table,
 * so getOwnedVehicle finds only vehicles added through addVehicle. clearAll empties all three
 * tables.
 */
package com.game.data;

import com.game.actor.PlayerUnit;
import com.game.core.PacketHandler;
import com.game.login.ActivityListener;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 数据注册机
 */
public final class DataRegistry implements PacketHandler, ActivityListener
{
	/** 静态实例 */
	private static DataRegistry instance;

	/** 载具临时存放hashtable */
	private Hashtable vehicles = new Hashtable();

	/** 以bookId为键的数据缓存hashtable */
	private Hashtable books = new Hashtable();

	/** 主人与载具id列表的对应关系 */
	private Hashtable ownerVehicles = new Hashtable();
	private int slot;



	/**
	 * 获得载具Data对象
	 *
	 * @param vgid
	 * @return {@link VehicleData}实例化对象
	 */
	private VehicleData getVehicle(String vgid)
	{
		// Null or empty ids return null before the lookup, since Hashtable rejects null keys.
		return Utils.isNullOrEmpty(vgid) ? null : (VehicleData)this.vehicles.get(vgid);
	}

	/**
	 * 取得DataRegistry的单例对象
	 *
	 * @return {@link DataRegistry}的实例化对象
	 */
	public final static synchronized DataRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new DataRegistry();
		}
		return instance;
	}

	public final String getAppearance(String owner, String vgid)
	{
		if (Utils.isNullOrEmpty(vgid) || Utils.isNullOrEmpty(owner))
		{
			return null;
		}
		VehicleData data = this.getVehicle(vgid);
		if (data != null)
		{
			// Only the main player's own vehicle uses tempAppearance, and only when it is
			// non-empty; other owners always get appearance.
			if (owner.equals(PlayerUnit.mainPlayer.getGId()))
			{
				String s = data.getText("tempAppearance");
				if (!Utils.isNullOrEmpty(s))
				{
					return s;
				}
			}
			return data.getText("appearance");
		}
		return null;
	}

	public final void setSlot(int slot)
	{
		this.slot = slot;
	}

	/** 添加载具，并记录主人与载具的关系 */
	public final void addVehicle(DataObject vehicle)
	{
		if (vehicle != null)
		{
			// A fresh VehicleData is built each time, so an existing entry with the same id is
			// replaced, not merged.
			VehicleData vdata = new VehicleData();
			vdata.loadInto(vehicle,vdata.getMap());
			String id = vdata.getGId();
			String owner = vdata.getText("owner");
			if (!Utils.isNullOrEmpty(id))
			{
				this.vehicles.put(id, vdata);

				if (!Utils.isNullOrEmpty(owner) && ! Utils.isNullOrEmpty(id))
				{
					ArrayList<String> vlist = (ArrayList) this.ownerVehicles.get(owner);
					// The owner's list keeps ids in first-added order without duplicates;
					// getOwnedVehicleId returns its first entry.
					if (vlist == null)
					{
						vlist = new ArrayList<String>();
						vlist.add(id);
					}
					else if ( ! vlist.contains(id))
					{
						vlist.add(id);
					}
					this.ownerVehicles.put(owner, vlist);

				}
			}
		}
	}

	/**
	 * 合并载具的值
	 * @param vgid
	 * @param vdata
	 */
	public final void mergeVehicle(final String vgid, final DataObject vdata)
	{
        if (Utils.isNullOrEmpty(vgid) || vdata == null) return;

        VehicleData data = (VehicleData)this.vehicles.get(vgid);
        //如果原来不存在就新建一个
        if (data == null)
        {
            data = new VehicleData();
            data.loadInto(vdata,data.getMap());
        }
        else
        {
            // An existing entry is updated in place by loadFrom, while a missing one is built with
            // loadInto.
            data.loadFrom(vdata);
        }
        this.vehicles.put(vgid, data); // a new one is kept too
    }

	/**
	 * 更改载具字段的值
	 * @param vgid
	 * @param key
	 * @param value
	 */
	public final void setVehicleField(String vgid, String key, Object value)
	{
		// Null values are ignored here, unlike setBookField, which passes any value on.
		if (Utils.isNullOrEmpty(vgid) || Utils.isNullOrEmpty(key) || value == null)
			return;

		VehicleData data = (VehicleData)this.vehicles.get(vgid);
		if (data == null)
			data = new VehicleData();

		data.setProperty(key, value);
		this.vehicles.put(vgid, data); // a new one is kept too (the others' mounts come field by field)
	}


	/**
	 * 获得所有的book数据Hashtable
	 *
	 */
	public final Hashtable getBooks()
	{
		// Returns the live table, so changes made by callers reach the cache.
		return this.books;
	}

	/**
	 * 添加book数据
	 * @param dataObject
	 */
	public final void addBook(DataObject dataObject)
	{
		if (dataObject != null)
		{
			try
			{
				// Any exception while reading bookId or storing it, including Hashtable's
				// rejection of a null id, is logged and the book is not stored.
				String id = dataObject.getString("bookId");
				this.books.put(id, dataObject);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 合并book数据
	 * @param bookId
	 * @param dataObject
	 */
	public final void mergeBook(final String bookId, final DataObject dataObject)
	{
		if (Utils.isNullOrEmpty(bookId))
		{
			return;
		}
		DataObject dObj = (DataObject) this.books.get(bookId);
		if (dObj == null)
		{
			this.books.put(bookId, dataObject);
		}
		else
		{
			Iterator<String> iterator;
			try
			{
				// Keys from the incoming object overwrite matching keys in the cached one; keys it
				// lacks are kept.
				iterator = dataObject.keys();
				while (iterator.hasNext())
				{
					String key = iterator.next();
					dObj.put(key, dataObject.get(key));
				}
				this.books.put(bookId, dObj);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AppLog.logException(this, e);
			}
		}
	}

	/**
	 * 合并book数据中的字段值
	 * @param bookId
	 * @param key
	 * @param value
	 */
	public final void setBookField(String bookId, String key, Object value)
	{
		if (Utils.isNullOrEmpty(bookId) || Utils.isNullOrEmpty(key))
		{
			return;
		}
		DataObject dObj = (DataObject) this.books.get(bookId);
		try
		{
			if (dObj == null)
			{
				dObj = new DataObject();
				dObj.put(key, value);
				this.books.put(bookId, dObj);
			}
			else
			{
				dObj.put(key, value);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.logException(this, e);
		}
	}

	/**
	 * 通过主角id获得车的id
	 * @return
	 */
	public final String getOwnedVehicleId()
	{
		if( PlayerUnit.mainPlayer==null)
			return null;

		String owner = PlayerUnit.mainPlayer.getGId();
		ArrayList<String> vlist = null;

		if (Utils.isNullOrEmpty(owner))
		{
			vlist = null;
		}
		else
		{
			vlist = (ArrayList) this.ownerVehicles.get(owner);
		}

		// With several vehicles, the first id added for the owner wins.
		return (vlist== null || vlist.size()<=0 ) ? null  : vlist.get(0);

	}

	/**
	 * 通过主角id获得车的对象
	 * @return
	 */
	public final VehicleData getOwnedVehicle()
	{
		// Yields null when the main player is absent, has no gid, or has no vehicle id listed.
		String vgid = getOwnedVehicleId();

		return Utils.isNullOrEmpty(vgid) ? null : DataRegistry.getInstance().getVehicle(vgid);
	}

    /**
     * 清空全部在DataRegistry中存放的内容包括：载具、book数据、人与车的关系
     */
    public final void clearAll()
    {
        // slot is not reset here.
        if(this.vehicles!=null)
        	this.vehicles.clear();
        if(this.books!=null)
		    this.books.clear();
        if(this.ownerVehicles!=null)
        	this.ownerVehicles.clear();
    }
}
