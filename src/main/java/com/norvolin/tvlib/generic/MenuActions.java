/*
 * Holds link actions parsed from the channel list, grouped by lowercased language, and persists
 * them to a private file through a Parcel. Each language maps to an ordered list of Items, each
 * pairing a label with an Action. The Action opens its target either in the system browser or in
 * WebViewActivity. Save writes the whole map, and Load rebuilds it, sharing one Action object
 * among items with the same target and browser flag.
 */
package com.norvolin.tvlib.generic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.norvolin.tvlib.app.activity.WebViewActivity;
import com.norvolin.tvlib.utils.FileUtil;
import com.norvolin.tvlib.utils.ParcelUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MenuActions
{
		private static final String STR_TRUE = "true";
		private static final String STR_LINK = "link";

		/**
		 * Keys are lowercased language codes; getItems looks them up with the default locale's
		 * language.
		 */
		private final HashMap<String, ArrayList<Item>> mActions;

		public static class Action implements Comparable<Action>{
				private final String mTarget;
				/**
				 * 127 when the system browser should open the target, 0 for the in-app view.
				 */
				private final byte mUseDefaultBrowser;
				
				private Action(String target, byte useDefBrowser)
				{
						mTarget = target;
						mUseDefaultBrowser = useDefBrowser;
				}
				
				public Intent getIntent(Context ctx)
				{
						final Intent intent;
						if (mUseDefaultBrowser != 0)
						{
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTarget));
						}
						else
						{
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTarget), ctx, WebViewActivity.class);
								intent.putExtra(Intent.EXTRA_TITLE, true);
						}
						return intent;
				}

				/**
				 * Orders in-app actions (0) before browser ones (127), then by target text.
				 */
				@Override public int compareTo(Action another)
				{
						int result = mUseDefaultBrowser - another.mUseDefaultBrowser;
						if (result == 0)
								result = mTarget.compareTo(another.mTarget);
						
						return result;
				}
				
		}
		
		public static Action createAction(String attrType, String attrDefBrowser, String Target)
		{
				// Returns null unless the type is "link" (ignoring case) and the target is
				// non-empty. Only "true", in any case, selects the system browser.
				return !STR_LINK.equalsIgnoreCase(attrType) || TextUtils.isEmpty(Target) ? null : 
						new Action(Target, STR_TRUE.equalsIgnoreCase(attrDefBrowser) ? (byte)127 : (byte)0);
		}
		
		public MenuActions()
		{
				mActions = new HashMap<>(2);
		}
		
		public void add(Action action, String name, String language)
		{
				// language must not be null; the name handler calls this only when a lang
				// attribute is present.
				language = language.toLowerCase();
				ArrayList<Item> items = mActions.get(language);
				if (items == null)
						mActions.put(language, items = new ArrayList<>(8));
				
				items.add(new Item(action, name));
		}
		
		public ArrayList<Item> getItems()
		{
				// Returns null when no action has a label in the device language.
				return mActions.get(Locale.getDefault().getLanguage());
		}

		/**
		 * Written first and checked by Load, which rejects a file that does not start with it.
		 */
		private static final int FILE_SIGN = 0x15490503;
		private static final String FILE_NAME = "actions";
		public void Save(Context ctx)
		{
				final Parcel parcel = Parcel.obtain();
				parcel.writeInt(FILE_SIGN);
				final Set<Map.Entry<String, ArrayList<Item>>> entries = mActions.entrySet();
				parcel.writeInt(entries.size());
				for(Map.Entry<String, ArrayList<Item>> entry : entries)
				{
						final ArrayList<Item> items = entry.getValue();
						// Each language is written as its key followed by text and target for
						// every item, so two items give [lang, text0, target0, text1, target1].
						// The flags go in a parallel byte array.
						final String [] strings = new String[1 + (items.size() << 1)];
						final byte [] useDefaultBrowsers = new byte[items.size()];
						strings[0] = entry.getKey();
						int i = 0;
						for(Item item : items)
						{
								strings[1 + (i << 1)] = item.mText;
								// The pre-increment advances i, so item i's target lands at
								// 2(i+1), right after its text at 2i+1.
								strings[(++i) << 1] = item.mAction.mTarget;
								useDefaultBrowsers[i - 1] = item.mAction.mUseDefaultBrowser;
						}
						
						parcel.writeStringArray(strings);
						parcel.writeByteArray(useDefaultBrowsers);
				}
				ParcelUtil.Pack(parcel, FileUtil.makeFile(ctx, FILE_NAME));
				parcel.recycle();
		}
		
		public boolean Load(Context ctx)
		{
				mActions.clear();
				
				int ctItems = 0;
				final Parcel parcel = ParcelUtil.Unpack(FileUtil.makeFile(ctx, FILE_NAME), 4096);
				try
				{
						// On a wrong signature the map stays empty and false is returned.
						if (parcel.readInt() != FILE_SIGN)
							return false;
						
						final ArrayList<Action> actions = new ArrayList<>();
						final int ctLng = parcel.readInt();
						for (int i = 0; i < ctLng; i++)
						{
								final String [] strings = parcel.createStringArray();
								final byte [] useDefBrowsers = parcel.createByteArray();
								final int len = useDefBrowsers.length;
								ArrayList<Item> items = new ArrayList<>(len);
								for (int j = 0; j < len; j++)
								{									
									// Reads back the layout written by Save; addAction reuses any
									// Action with the same target and flag.
									Action action = addAction(actions, strings[(j + 1) << 1], useDefBrowsers[j]);
									items.add(new Item(action, strings[1 + (j << 1)]));
								}
								
								mActions.put(strings[0], items);
								if (len > ctItems)
										ctItems = len;
						}
				}
				catch(Throwable e)
				{
						e.printStackTrace();
				}
				finally
				{ 
						parcel.recycle();
				}
				// True only if at least one language had at least one item.
				return ctItems > 0;
		}
		
		/**
		 * Linear search over the actions created so far, so equal targets from different languages
		 * share one instance.
		 */
		private static Action addAction(ArrayList<Action> actions, String target, byte useDefBrowser)
		{
				for(Action action : actions)
				{
						if (action.mTarget.equals(target) && action.mUseDefaultBrowser == useDefBrowser)
								return action;
				}
				
				Action action = new Action(target, useDefBrowser);
				actions.add(action);
				return action;
		}
			
		/**
		 * A label in one language paired with the action it triggers.
		 */
		public static class Item
		{
				private Item(Action action, String text)
				{
						mAction = action;
						mText = text;
				}

				public final Action mAction;
				public final String mText;
		}
		
}
