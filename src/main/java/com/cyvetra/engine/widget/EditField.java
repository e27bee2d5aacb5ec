/*
 * An editable text element that limits its text by constraint bits and a maximum size, masks the
 * text in its label when the password bit is set, and passes editing to a platform input dialog.
 * Text from readProperties and updateText goes through setText, which clamps or truncates it and
 * then calls releaseFocus. The class is also a Task: onChildRemoved schedules it on TaskWorker,
 * execute checks lastTime against a 2000 ms window, and paintChildren paints target once that
 * window has expired. readState must read constraints and max size before the command and text
 * strings, in that stream order.
 */
package com.cyvetra.engine.widget;

import android.os.Bundle;
import android.os.Message;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.core.MainActivity;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class EditField extends TextElement implements Task{

	private String title = null;
   
    private String tips;
    /**
     * For numeric fields this is the largest allowed value; for other fields it caps the count of
     * characters above 255.
     */
    private int maxSize = 1000;
    /**
     * Bit flags: 2 marks a numeric field and 0x10000 a password field; the whole value is also
     * passed to the input dialog.
     */
    private int constraints = 0;
    private String onEnter;
    private String onSubmit;
    private boolean ready = true;
    private TextElement target;
    /**
     * Zero means no timing window is running; otherwise this holds the window's start time, which
     * execute checks.
     */
    private long lastTime;
    private boolean expired;

    public EditField() {
        this((byte) 0);
    }

    private EditField(byte unused) {
        super(2);
    }

   private void setMaxSize(int size) {
       this.maxSize = Math.max(1, size);
       
       // Running the current text through setText again clamps or truncates it under the new
       // limit.
       if (this.text != null && this.text.length() > size) {
           this.setText(this.text);
       }
   }

    private void releaseFocus() {
        // password constraint: the label shows the text masked
        if ((constraints & 0x10000) == 0x10000 && text != null) {
            // One '*' per character, so "abc" is shown as "***"; the stored text itself is not
            // changed.
            StringBuffer bf = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                bf.append('*');
			}
            TextLabel l = getLabelChild();
            if(l!=null){
            	l.setPendingText(bf.toString());
            }
        }
    }
    
    private void updateDisplay(){
    	// Timing is reset only while this field is scheduled, so execute starts over with no
    	// window and with target hidden.
    	if(TaskWorker.instance.hasTask(this)){
    		this.lastTime = 0;
    		this.expired = false;
    	}
    }

	@Override
	protected final void paintChildren(ClippedBatch paramBatch) {
		super.paintChildren(paramBatch);	
		int shouldShowRepeadterItemDisplay;
		if(isBlocking()){
			shouldShowRepeadterItemDisplay = TaskWorker.instance.tickCount;
		}
		// target is painted only after execute has marked the window as expired.
		if(this.target != null && this.expired){
			this.target.paint(paramBatch);
		}
	}

	@Override
	protected final void onChildRemoved(Widget child) {
		super.onChildRemoved(child);
		
		if(child == this){
			if(this.target != null){		
				// If a window is already running, only its start is moved, so the task is not
				// scheduled twice.
				if(lastTime != 0){
					this.lastTime = System.currentTimeMillis();
				}else{
					lastTime = System.currentTimeMillis();
					TaskWorker.instance.schedule(this, 0);
				}
			}
		}
	}

	@Override
	public final void readTree(DataInputStream paramDataInputStream) throws IOException {
		super.readTree(paramDataInputStream);
	}

	@Override
	public final boolean dispatchEvent(byte paramByte, int paramInt1, int paramInt2, float paramFloat1,
			float paramFloat2) {
		boolean r;
		if (isBlocking() && this.isActive() && (paramByte == 21 || paramByte == 23)) {
			// numeric fields fire onEnter directly, others open the input dialog
			if ((constraints & 2) == 2) {
				if (onEnter != null) {
					UiLoader.handleCommand(UiLoader.parseAction(onEnter, this));
				}
				r = true;
			} else {
				r = isScrollable();
			}
		} else {
			r = super.dispatchEvent(paramByte, paramInt1, paramInt2, paramFloat1, paramFloat2);
		}
		return r;
	}

	@Override
	public final boolean execute(int paramInt) {
		boolean eq = true;
		if(this.lastTime != 0){
			// Returns false while less than 2000 ms have passed since lastTime, and true
			// otherwise, setting expired once the time is up.
			if (System.currentTimeMillis() - lastTime > 2000){
				expired = true;
			}else{
				eq = false;
			}
		}
		return eq;
	}

	@Override
	public final void onRemoved(int paramInt) {
		
	}
	@Override
	protected final void onAttached(Widget paramAttractor) {
		super.onAttached(paramAttractor);
		updateDisplay();
	}

	@Override
	public final void readState(DataInputStream ds) throws IOException {
		Widget source = UiLoader.getControlById(ds.readShort());
        if (source != null) {
            source.copyTo(this);
        }
        
        constraints = ds.readInt();
        setMaxSize(ds.readInt());

        if (ds.readBoolean()) {
        	onSubmit = ds.readUTF();
        }
        
        if (ds.readBoolean()) {
            onEnter = ds.readUTF();
        }
        
        title = ds.readUTF();
        tips = ds.readUTF();

        super.readState(ds);
	}

	@Override
	public final void readProperties(DataInputStream paramDataInputStream) throws IOException {
		constraints = paramDataInputStream.readInt();
        setMaxSize(paramDataInputStream.readInt());

        if (paramDataInputStream.readBoolean()) {
            setText(paramDataInputStream.readUTF());
        }

        super.readProperties(paramDataInputStream);
	}
	
	@Override
	public final void setText(String text){
		updateDisplay();
        if ((constraints & 2) == 2) {
            if (text != null) {
                // An empty string counts as "0"; with maxSize 1000, "1500" becomes "1000".
                text = String.valueOf(Math.min(Long.parseLong("".equals(text) ? "0" : text), maxSize));
            }
        } else if(text != null){
        	int length = 0;
        	Hashtable replacedFaces = new Hashtable();
        	int rfindex = 0;
        	for(int i = 0; i<text.length();){
        		char c = text.charAt(i);
        		// Only characters above 255 add to length, so plain Latin text never causes
        		// truncation.
        		if(c >255){
        			length ++;
        		}
        		if(c == '<'){	//tag start
        			String tagPart = text.substring(i);
        			int endIndex = tagPart.indexOf(">");
        			if(endIndex > 0 && i < endIndex){
        				String toReplaceTag = tagPart.substring(0,endIndex + 1);
        				// Each face tag is swapped for an indexed placeholder such as "{0}", so
        				// truncation cannot cut a tag in half; scanning then resumes at the same
        				// index.
        				if(toReplaceTag!=null && toReplaceTag.contains("icon_" + "face")){	//face tag, replaced by an indexed placeholder
        					text = text.replace(toReplaceTag, "{" + rfindex + "}");
        					replacedFaces.put(rfindex, toReplaceTag);
        					rfindex++;
        					// rescan from the same position
        					continue;
        				}
        			}
        		}
        		i++;
        	}
        	if(text != null){
        		if(length > this.maxSize){
        			String sub =text.substring(0,maxSize);
        			// A cut that ends on a placeholder's opening brace drops that brace, so no
        			// broken placeholder is left behind.
        			if(sub.charAt(maxSize-1) == '{') sub = sub.substring(0,maxSize-1);
        			if(sub.charAt(maxSize-2) == '{') sub = sub.substring(0,maxSize-2);
        			text = sub;
        		}
        		
        		// Placeholders that survived truncation are turned back into their original face
        		// tags.
        		Enumeration keys = replacedFaces.keys();        		
        		while (keys.hasMoreElements()) {
					int i = ((Integer)keys.nextElement()).intValue();
					String j = (String)replacedFaces.get(i);
					text = text.replace("{"+i+"}", j);
				}
        	}
        }
        
        super.setText(text);
        
        // The mask is applied only after the superclass has stored the final text.
        releaseFocus();
        
	}
	
	public final void updateText(String text){
		updateDisplay();
		setText(text);
        if (onEnter != null) {
            UiLoader.handleCommand(UiLoader.parseAction(onEnter, this));
        }
	}

	@Override
	public final boolean isScrollable() {
        // onSubmit runs before the dialog opens.
        if (onSubmit != null) {
            UiLoader.handleCommand(UiLoader.parseAction(onSubmit, this));                
        }

        // hands the field over to the platform input dialog
		Message message = new Message();			
		Bundle data = new Bundle();			
		data.putString("title", title);
		data.putString("content", text);
		data.putString("tips",tips);
		data.putInt("maxSize", maxSize );
		data.putInt("constraints", constraints );			
		message.setData(data);
		// This field is registered as the delegate's listener before the message carrying the
		// dialog settings is sent.
		MainActivity.getInstance().delegate.setListener(this);
		MainActivity.getInstance().delegate.sendMessage(message);
		return true;
	}

}
