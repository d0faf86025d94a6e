package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import schedule.ui.DbHelper;
import schedule.ui.ScheduleEntry;
import schedule.ui.ThemeUtil;
import schedule.ui.TodoDao;

import java.util.ArrayList;
import java.util.HashMap;

/**
Reorder a TODO list. This will take the list IDs order, and reorganize it adding the new positions
*  */
public class ActSetTodoListOrder extends Activity {

	Activity activity = this;
	DbHelper dbHelper = null;

	/**
	 * -1 means no list was passed; onCreate then takes the first row returned by the query.
	 */
	private long listId = -1;
	/**
	 * Keyed by row id; holds the label shown for each row.
	 */
	HashMap<Long, TodoEntry> entries = null;
	/**
	 * Current display order of the rows; the index of an id here is the position saveOrder writes
	 * for it.
	 */
	long[] itemIds;

	/**
	 * Clears and recreates one button per id, in itemIds order. Each button stores its index, so
	 * the rows must be rebuilt after every change to itemIds, or drag positions would refer to old
	 * indices.
	 */
	private void rebuildItemViews() {
		LinearLayout layoutH1 = (LinearLayout) activity
				.findViewById(R.id.items_list_ll);
		layoutH1.removeAllViews();

		LinearLayout.LayoutParams layoutHLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutHLp.leftMargin = 1;
		layoutHLp.rightMargin = 1;
		layoutHLp.bottomMargin = layoutHLp.topMargin = activity.getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_margin);

		WindowManager wm = (WindowManager) activity
				.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();

		//size
		display.getSize(point);
		int widthScreen = point.x;
		// 15% of the screen width, e.g. 1080 px gives 162 px.
		int iconWidth = (int) (0.15f * widthScreen);

		LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
				iconWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		imgLp.gravity = Gravity.CENTER;
		//stretch
		LinearLayout.LayoutParams layoutInnerLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutInnerLp.gravity = Gravity.CENTER;
        layoutInnerLp.leftMargin = layoutInnerLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding); 
		// With no ids the container is left empty after removeAllViews.
		if (itemIds == null || itemIds.length==0) {
			return;
		}
		
		for (int i = 0; i < itemIds.length; i++) {
	
			long itemId = itemIds[i];
			// Every id in itemIds needs an entry; onCreate fills both from the same query.
			String label = entries.get(itemId).getLabel();
			
			// This index is what the drag listener reads as the source and target position.
			TodoRowButton rowButton = new TodoRowButton(activity, i);
			rowButton.setBackgroundResource(ThemeUtil.resolveResourceId(activity,
					R.attr.todoRowBackground));
			
            ThemeUtil.setTextStyle(activity, rowButton, R.style.dataForm_labelStyle);
			
			rowButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rowButton.setSingleLine();
			rowButton.setEllipsize(TextUtils.TruncateAt.END);
			rowButton.setTextColor(ThemeUtil.resolveColor(activity,
					R.attr.textWhiteColor));
			rowButton.setText(label);

			rowButton.setPadding(
					activity.getResources()
							.getDimensionPixelSize(
									R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding), activity
							.getResources()
							.getDimensionPixelSize(
									R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding));
			// The tag, e.g. "TDR_42", becomes the clip text and label when a drag starts.
			rowButton.setTag("TDR_" + itemId);
			rowButton.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
		            // Create a new ClipData.Item from the button's tag
		            ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());

		            // Create a new ClipData using the tag as a label, the plain text MIME type, and
		            // the already-created item.
		            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
		            ClipData data = new ClipData((CharSequence)v.getTag(), mimeTypes, item);

		            // Instantiates the drag shadow builder.
		            View.DragShadowBuilder shadowBuilder = new ItemShadowBuilder(v);

		            // Starts the drag

		            v.startDrag(data        // data to be dragged
		                        ,shadowBuilder  // drag shadow
		                        ,null           // no local data
		                        ,0              // no flags
		                        );


					// Returning false leaves the long click unconsumed even though the drag has
					// started.
					return false;
				}
			});
			
			// Every row listens, so each one reports being entered and the drop.
			rowButton.setOnDragListener(new DragListener());
			
			LinearLayout ll = new LinearLayout(activity);

			ImageView img = new ImageView(activity);
			img.setPadding(
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_padding));
			ll.addView(rowButton, layoutInnerLp);
            
			LinearLayout layoutH = (LinearLayout) activity
					.findViewById(R.id.items_list_ll);
			layoutH.addView(ll, layoutHLp);

			rowButton.measure(0, 0);
		}

	}

	/**
	 * Moves the item at srcPos to trgPos, shifting the others
	*  */
	private void moveItem(int srcPos, int trgPos) {
		
		// The source id is read before shifting. Example: [A,B,C,D] with moveItem(0,2) shifts left
		// to [B,C,D,D], then right to [B,C,C,D], then puts A at 2: [B,C,A,D].
		long src = itemIds[srcPos];
		
		if (itemIds.length<2) {
			return;
		}
		
			//remove the source by shifting left
			if (srcPos< itemIds.length-1)
			for (int i = srcPos; i < itemIds.length - 1; i++) {
				itemIds[i] = itemIds[i + 1];
			}
			
			//make room at the target by shifting right
			for (int i = itemIds.length - 1; i >= trgPos; i--) {
                // With trgPos 0 the loop reaches i=0, which has no left neighbour and is
                // overwritten by src right after.
                if (i-1 <0) continue;
                itemIds[i] = itemIds[i-1];
			}
		
		itemIds[trgPos] = src;

		//rebuild buttons
		rebuildItemViews();
	}
	
	/**
	 * save the new order and setResult
	 */
	private void saveOrder() {
		
		// One ContentValues is reused; clearing it per row means each update sets only the
		// position column.
		ContentValues values=new ContentValues();
		
		// Positions are written as 0..n-1 in display order, one update per row.
		for (int i=0; i< itemIds.length; i++) {
			
			//put values
			values.clear();
			
			values.put(activity.getString(R.string.tc_td_list_pos),i);	
	
			//update values
			TodoDao.updateById(itemIds[i], values, activity, this.dbHelper);
		}

        // RESULT_OK is set only after every row has been written.
        setResult(Activity.RESULT_OK);
        finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Row widths depend on the screen size, so the rows are rebuilt after a configuration
		// change.
		super.onConfigurationChanged(newConfig);
		
		//re-build item views
		rebuildItemViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtil.applyTheme(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_todo_list_order_act);

		//get extra 
		if (getIntent() != null && getIntent().hasExtra("id")) {
			this.listId = getIntent().getLongExtra("id", -1);
		}

		//open db 
		this.dbHelper = new DbHelper(activity);
		
		//query for an ordered list of todo lists
		ArrayList<ScheduleEntry> todos = TodoDao.queryByMode(-1, Long.MAX_VALUE, activity, this.dbHelper, 2);
		// The query order becomes the initial display order.
		if (todos==null || todos.size()==0) {
			//close, nothing to order
			finish();
			return;			
		}
		
		// Without an "id" extra, the first returned row's id is used.
		if (listId==-1) {
			listId = todos.get(0).getRowId();
		}
		
		//load entries
		entries = new HashMap<Long,TodoEntry>();
		this.itemIds = new long[todos.size()];
		for (int i=0; i< todos.size(); i++) {
			this.itemIds[i] = todos.get(i).getRowId();
			// The stored position is kept in the entry, but the display order still comes from the
			// query order.
			int listPos = todos.get(i).getValues().getAsInteger(activity.getString(R.string.tc_td_list_pos));
            String name = todos.get(i).getValues().getAsString(activity.getString(R.string.tc_td_name));

            String desc = todos.get(i).getValues().getAsString(activity.getString(R.string.tc_td_desc));
            if (desc.length()>150) {
            	desc.substring(0, 140);
            }
            
            //add entry
			entries.put(todos.get(i).getRowId(), new TodoEntry(name, listPos));
		}

		//listeners
		ImageButton ok_btn = (ImageButton) activity
				.findViewById(R.id.ok_btn);

		ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
							saveOrder();
			}
		});
	}


	@Override
	protected void onDestroy() {
		if (this.dbHelper!=null) {
		this.dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		//re-build item views
		rebuildItemViews();
	}

	/////////////////
	// Definitions //
	/////////////////

	class TodoEntry {
		String label;
		int position;
		public TodoEntry(String label, int position) {
			this.label = label;
			this.position = position;
		}
		
		public String getLabel() {
			return this.label;
		}
	}
	////////////
	// Helpers //
	/////////////

	
	private class TodoRowButton extends Button {
		private int position;
	
		public TodoRowButton(Context context, int position) {
			super(context);
			this.position = position;
		}

		public int getPosition() {
			return this.position;
		}
	
	}
	////////////
	// Drag listener //
	/////////////

	CharSequence dragStartText;
	/**
	 * Shared drag state. dragFromPos is -1 from drag start until the first row is entered; the
	 * first row entered counts as the source.
	 */
	CharSequence dragOverText;
	int dragFromPos;
	int dragToPos;
	   /** Drag event listener class */
    protected class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // determine if this View can accept the dragged data
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // if you want to apply color to signal acceptance
                    v.setBackgroundColor(0x3AAAAAAA);
                    v.invalidate();
                    dragOverText=null;
                    // Every accepting row receives this event, so all of them reset the same
                    // shared fields.
                    dragFromPos=-1;
                    return true;
                }
                return false;

            case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(0x7700FF00);
                    v.invalidate();
                    // the first row entered is the drag source, the latest one the target
                    if (v instanceof Button) {
                        if (dragFromPos == -1) {
                            dragStartText = ((Button) v).getText();
                            dragFromPos = ((TodoRowButton) v).getPosition();
                        }
                        dragOverText = ((Button) v).getText();
                        dragToPos = ((TodoRowButton) v).getPosition();
                    }
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                return true;

            case DragEvent.ACTION_DRAG_EXITED:        
            	v.setBackgroundColor(0x3AAAAAAA);
                   v.invalidate();
                return true;

            case DragEvent.ACTION_DROP:
                // Get the item containing the dragged data
                ClipData.Item item = event.getClipData().getItemAt(0);

                v.setBackgroundColor(0xFFCCCC);
                 v.invalidate();

                // move items
                Handler h = new Handler();
                // moveItem rebuilds all rows; posting it defers the rebuild until this drop
                // callback has returned.
                h.post(new Runnable() {

					@Override
					public void run() {
						moveItem(dragFromPos, dragToPos);
					}});

                // returns true to indicate a successful drop
                return true;

            case DragEvent.ACTION_DRAG_ENDED:    
                v.setBackgroundResource(ThemeUtil.resolveResourceId(activity,
                        R.attr.todoRowBackground));
                   v.invalidate();
                   event.getResult();

                   // returns true; the value is ignored.
                   return true;

            // An unknown action type was received.
            default:
                break;
            }

            return false;
        }
    }    
    

	/**
	 * Draws a light grey rectangle half the row's size, held at its centre; a 600x120 row gives a
	 * 300x60 shadow touched at 150,30.
	 */
	private static class ItemShadowBuilder extends View.DragShadowBuilder {

        // The drag shadow image, defined as a drawable thing
        private static Drawable shadowDrawable;

        public ItemShadowBuilder(View v) {

            // Stores the View parameter passed to ItemShadowBuilder.
            super(v);

            // Creates a draggable image that will fill the Canvas provided by the system.
            shadowDrawable = new ColorDrawable(Color.LTGRAY);
        }

        // Defines a callback that sends the drag shadow dimensions and touch point back to the
        // system.
        @Override
        public void onProvideShadowMetrics (Point size, Point touch){
            // Defines local variables
            int width, height;

            // Sets the width of the shadow to half the width of the original View
            width = getView().getWidth() / 2;

            // Sets the height of the shadow to half the height of the original View
            height = getView().getHeight() / 2;

            // The drag shadow is a ColorDrawable. This sets its dimensions to be the same as the
            // Canvas that the system will provide. As a result, the drag shadow will fill the
            // Canvas.
            shadowDrawable.setBounds(0, 0, width, height);

            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
            size.set(width, height);

            // Sets the touch point's position to be in the middle of the drag shadow
            touch.set(width / 2, height / 2);
        }

        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
        // from the dimensions passed in onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas canvas) {

            // Draws the ColorDrawable in the Canvas passed in from the system.
            shadowDrawable.draw(canvas);
        }
    }	  

}
