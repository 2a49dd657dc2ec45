/*
 * Shows a list of PlayListItemData rows using the play_list_item layout, with a title, subtitle,
 * time length and a play or stop button on each row. Row views are reused through convertView.
 * Each time a row is filled, its button is given a new listener that reports the row's current
 * position to the listener passed in at construction. Rows whose item is not valid get no icon and
 * cannot be selected.
 */
package pl.selletor.hu.glasses.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import pl.selletor.hu.glasses.R;
import pl.selletor.hu.glasses.models.PlayListItemData;

public class PlayListArrayAdapter extends ArrayAdapter<PlayListItemData>
{
	/**
	 * Receives button clicks; the adapter always passes 0 as the id.
	 */
	public interface OnClickListener
	{
	    public void onClick(int position, int id);
	}
	
	ArrayList<PlayListItemData> items;
	OnClickListener clickListener;
	
	/**
	 * Leaves items and clickListener null, so getItems returns null and button clicks are ignored.
	 */
	public PlayListArrayAdapter(Context context, int textViewResourceId)
	{
		super(context, textViewResourceId);
	}
	
	public PlayListArrayAdapter(Context context, int resource, ArrayList<PlayListItemData> items, OnClickListener clickListener)
	{
		super(context, resource, items);
		this.items = items;
		this.clickListener = clickListener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final View v;

		if (convertView == null)
	    {
	        LayoutInflater vi;
	        vi = LayoutInflater.from(getContext());
	        // A new row is inflated only when the list offers no recycled view to reuse.
	        v = vi.inflate(R.layout.play_list_item, null);
	    }
		else
		{
			v = convertView;
		}
		
		PlayListItemData playListItemData = getItem(position);
		
		if (playListItemData != null)
		{
	        TextView mainTitle = (TextView) v.findViewById(R.id.textViewMainTitle);
	        TextView subtitle = (TextView) v.findViewById(R.id.textViewSubtitle);
	        TextView subtitle2 = (TextView) v.findViewById(R.id.textViewSubtitle2);
	        ImageButton playListImage = (ImageButton) v.findViewById(R.id.playListImageButton);
			
			if (mainTitle != null)
			{
				mainTitle.setText(playListItemData.title);
			}
			if (subtitle != null)
			{
				subtitle.setText(playListItemData.subtitle);
			}
			if (subtitle2 != null)
			{
				subtitle2.setText(playListItemData.timeLengthString);
			}
			
			if (playListImage != null)
			{
				if (playListItemData.valid)
				{
					// A stopIcon of exactly 1 selects the stop image; any other value shows the
					// play image.
					playListImage.setImageResource(playListItemData.stopIcon == 1 ? R.drawable.button_stop : R.drawable.button_play);
				}
				else
				{
					playListImage.setImageResource(android.R.color.transparent);
				}
				
				// Set again on every bind because a recycled view would otherwise keep a listener
				// that holds an earlier row's position.
				playListImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (clickListener != null)
						{
							clickListener.onClick(position, 0);
						}
					}
				});
			}
		}
		
		return v;
	}
	
	public ArrayList<PlayListItemData> getItems()
	{
		return items;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row instead of treating every row
		// as clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		if (getItem(position).valid)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
