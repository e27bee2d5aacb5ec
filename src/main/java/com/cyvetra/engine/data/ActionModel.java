/*
 * Binds an ActionData to the model base class: loading delegates to it, dispose releases its
 * textures, and create yields an empty placeholder model.
 */
package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.StreamSource;

/**
 * 动作
 */
public final class ActionModel extends BaseModel {

	public ActionData data;
	
	private ActionModel() {
		super();
	}
	
	public ActionModel(StreamSource source) {
		super(source);
	}
	
    public ActionModel(String filename){
        super(filename);
    }
	/**
	 * 用来创建默认模型
	 */
	public static ActionModel create(String id) {
		ActionModel model = new ActionModel();
		model.id = id;
		// The private constructor leaves the model empty, so draw returns at once, yet data is
		// non-null for callers that dereference it.
		model.data = new ActionData(model, model);
		return model;
	}
	
	@Override
	public final int getMagic() {
		return 1095650644;
	}
	
	@Override
	protected final void load(StreamSource source) {
		// The base constructor calls this during super(); data has no initializer, so the instance
		// made here survives.
		if(this.data == null) {
			this.data = new ActionData(this, this);
		}
		this.data.load(source);
	}
	
	@Override
	public final int getEndMagic() {
		return 1095061060;
	}
	
	@Override
	public final void dispose() {
		if(this.data != null) {
			this.data.release();
			this.data = null;
		}
	}
}
