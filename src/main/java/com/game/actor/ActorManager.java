/*
 * Keeps two actor lists: active actors registered under a non-empty gId, and idle actors that
 * unregister moves out of the active list for later reuse through acquire. getInstance lazily
 * creates one shared manager, though the public constructor allows separate ones.
 */
package com.game.actor;

import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import java.util.ArrayList;
import java.util.List;

public final class ActorManager {
	 private List idleList;
	 private static ActorManager instance;
	 private List activeList;

	 public ActorManager() {
	        this.idleList = new ArrayList();
	        this.activeList = new ArrayList();
	    }

	 public static ActorManager getInstance() {
	        ActorManager manager;
	        if(instance == null) {
	            manager = new ActorManager();
	            instance = manager;
	            return manager;
	        } else {
	            return instance;
	        }
	    }

	 /**
	  * Returns the first idle actor with the given type whose inUse flag is set, removing it from
	  * the idle list and clearing the flag via release; null when none matches.
	  */
	 public final Actor acquire(byte type) {
		 synchronized(this) {

			 Actor a;
			 for(int i = 0; i < this.idleList.size(); ++i) {
				 a = (Actor)this.idleList.get(i);
				 if(a.getTypeId() == type && a.isInUse()) {
					 this.idleList.remove(i);
					 a.release();
					 return a;
				 }
			 }

			 a = null;
			 return a;
		 }
	 }

	 /**
	  * Null or empty ids return null without scanning; otherwise the first active actor with an
	  * equal gId wins.
	  */
	 public final Actor findById(String gid) {
		 if(Utils.isNullOrEmpty(gid)) {
			 return null;
		 }

		 Actor a;
		 for(int i = 0; i < this.activeList.size(); ++i) {
			 a = (Actor)this.activeList.get(i);
			 if(a.getGId().equals(gid)) {
				 return a;
			 }
		 }

		 a = null;

		 return a;
	 }

	 /**
	  * Actors without a gId are logged and dropped; the contains check keeps an actor from being
	  * added twice.
	  */
	 public final void register(Actor a) {
		 synchronized(this) {

			 if(Utils.isNullOrEmpty(a.getGId())) {

				 AppLog.error(this, "\u6dfb\u52a0\u5931\u8d25, gId\u4e3a\u7a7a\uff01");

			 } else if(!this.activeList.contains(a)) {

				 this.activeList.add(a);
			 }
		 }
	 }

	 /**
	  * Only empties the lists; the actors themselves are not disposed.
	  */
	 public final void clearAll() {
		 synchronized(this) {

			 if(this.activeList != null && !this.activeList.isEmpty()) {

				 this.activeList.clear();
			 }

			 if(this.idleList != null && !this.idleList.isEmpty()) {

				 this.idleList.clear();
			 }
		 }
	 }

	 /**
	  * False for an empty active list or when no gId matches.
	  */
	 public final boolean containsId(String aid) {
		 int size = this.activeList.size();

		 boolean flag = false;

		 for (int i=0; i<size; i++) {
			 if(((Actor)this.activeList.get(i)).getGId().equals(aid)) {
				 flag=true;
				 break;
			 } else {
				 flag=false;
			 }
		 }

		 return flag;
	 }

	 /**
	  * Matches by identity, moves the actor to the idle list at most once, and returns whether it
	  * was active.
	  */
	 public final boolean unregister(Actor a) {
		 synchronized(this) {
			 for(int i = 0; i < this.activeList.size(); ++i) {
				 Actor act = (Actor)this.activeList.get(i);
				 if(act == a) {
					 this.activeList.remove(act);
					 if(this.idleList != null && !this.idleList.contains(act)) {
						 this.idleList.add(act);
					 }

					 return true;
				 }
			 }

			 return false;
		 }
	 }

	 /**
	  * Both getters hand out the manager's own lists, so changes by callers affect the manager.
	  */
	 public final List getActive() {
		 return this.activeList;
	 }

	 public final List getIdle() {
		 return this.idleList;
	 }
}
