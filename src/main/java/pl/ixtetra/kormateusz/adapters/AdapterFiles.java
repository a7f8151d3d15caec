/*
 * A list adapter that turns each file path into a row for a file browser. Each row shows a type
 * icon, the name, and either size, element count and modification date (file mode) or the full
 * path (search mode). getView reuses rows through a ViewHolder stored as the row tag and picks
 * icons by directory state and extension, handing media and APK files to background loaders when
 * thumbnails are on. Display settings are read from shared preferences in the constructor and
 * refreshed by a change listener that redraws the list. A position-keyed map holds the
 * multi-selection, and focusChild briefly highlights one row with a fading background.
 */
package pl.ixtetra.kormateusz.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.ixtetra.kormateusz.ApkIconLoader;
import pl.ixtetra.kormateusz.CoverLoader;
import pl.ixtetra.kormateusz.FileFunction;
import pl.ixtetra.kormateusz.R;
import pl.ixtetra.kormateusz.ThumbnailLoader;

public class AdapterFiles extends ArrayAdapter<String>{

	private static final String PREFERENCES_NAME = "Preferences";
	private static final String ICONS_STYLE = "icons_style";
	private static final String ROOT_CHECKBOX = "rootaccess";
	private static final String THUMBNAILS_CHECKBOX = "thumbnails";
	private static final String FULLFILENAME_CHECKBOX = "fullfilename";
	private static final String NUMBER_OF_ELEMENTS_CHECKBOX = "numberofelements";
	private static final String ACTIVE_FILELIST_LIST_TEXT = "activefilelist_list_text";
	private static final String ACTIVE_FILELIST_LIST_BACKGROUND = "activefilelist_list_background";

	/**
	 * Path of the row being built; set at the start of each getView call and read through the rest
	 * of that call.
	 */
	private String item;
	/**
	 * Replaced with a new instance on every getView call, and each new instance is registered with
	 * the preferences.
	 */
	private OnSharedPreferenceChangeListener listener;
	private OnClickListener onItemMenuClickListener;
	private OnClickListener onIconClickListener;
	
	/**
	 * Index of the last item, fixed at construction; getView shows the bottom margin view only at
	 * this position.
	 */
	private int listsize;
	/**
	 * Icon edge length before density scaling, as passed to the constructor.
	 */
	private int icon_size;
	
	/**
	 * Holder of the row currently being bound; it is reassigned on each getView call from a new
	 * row or from the recycled row's tag.
	 */
	private ViewHolder viewHolder;
	
	/**
	 * Background for checked rows and start colour of the focus fade; getView sets both for the
	 * light or dark palette before any row background is applied.
	 */
	private int selectionColor;
	private int focusColor;

	/**
	 * Pixel sizes derived from icon_size and screen density the first time a row is inflated;
	 * apksize is the size requested from the APK icon loader.
	 */
	private int imagesize;
	private int apksize;
	private int resource;
	
	/**
	 * "file" fills size and date columns and "search" shows the full path instead; any other value
	 * leaves those views as inflated.
	 */
	private String mode;
	
	/**
	 * Loaders receive the target ImageView and fill it themselves, so getView does not wait for
	 * cover art, thumbnails or APK icons.
	 */
	private CoverLoader coverLoader;
	private final ThumbnailLoader tnloader;
	private final ApkIconLoader apkiconloader;
	
	private SharedPreferences preferences;
	private boolean thumbnails;
	private boolean rootaccess;
	/**
	 * "simplelist" hides or skips the size and date details outside search mode; any other value
	 * shows them.
	 */
	String typeview;
	private String icons_style;
	private boolean fullfilename;
	private boolean numberofelements;
	private String activefilelist_list_text;
	private String activefilelist_list_background;
	
	/**
	 * Selection state keyed by list position, seeded with false for positions 0 to size-1. Every
	 * lookup by position relies on that dense, zero-based key set.
	 */
	private HashMap<Integer, Boolean> checkedFiles = new HashMap<Integer, Boolean>();
	/**
	 * Paths shown with a dimmed icon even when the file itself is not hidden; replaced in the
	 * constructor by the list passed in.
	 */
	ArrayList<String> hiddenelements = new ArrayList<String>();
	
	/**
	 * Position that gets the fade highlight on its next bind, or -1 for none.
	 */
	private int focusOnePosition = -1;

	/**
	 * Reads every display preference once, using the same defaults the change listener uses,
	 * creates the three icon loaders, and marks every position unchecked. listsize and the initial
	 * selection size both come from objects, so a 5-item list gives listsize 4 and keys 0 to 4.
	 */
	public AdapterFiles(Context context, int textViewResourceId,
			List<String> objects, String mod, int iconsize, String viewtype, ArrayList<String> hidden) {
		super(context, textViewResourceId, objects);
		
		this.mode = mod;
		
		this.listsize = objects.size()-1;
		
		this.icon_size = iconsize;
		
		this.typeview = viewtype;
		
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		thumbnails = preferences.getBoolean(THUMBNAILS_CHECKBOX, true);
		icons_style = preferences.getString(ICONS_STYLE, "normal");
		rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);
		fullfilename = preferences.getBoolean(FULLFILENAME_CHECKBOX, false);
		numberofelements = preferences.getBoolean(NUMBER_OF_ELEMENTS_CHECKBOX, false);
		activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
		activefilelist_list_background = preferences.getString(ACTIVE_FILELIST_LIST_BACKGROUND, "#fffafafa");
		
		resource = textViewResourceId;
		tnloader = new ThumbnailLoader(getContext());
		apkiconloader = new ApkIconLoader(getContext());
		coverLoader = new CoverLoader(getContext());
		
		hiddenelements = hidden;
		
		for (int i = 0; i < objects.size(); i++) {
			checkedFiles.put(i, false);
        }
	}
	
	/**
	 * Builds or rebinds one row in a fixed order: palette, margins, icon, label, details, dimming,
	 * then background. Each step overwrites what a recycled row showed before, except where a
	 * branch leaves a view untouched.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout RowView;
		
		// If getItem throws, the trace is printed and item keeps the path from the previous call.
		try {
			item = getItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each recognised key re-reads one cached setting with its constructor default and redraws
		// every visible row; other keys are ignored.
		listener = new OnSharedPreferenceChangeListener() {
	        @Override
	        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	            if (key.equals(ICONS_STYLE)) {
	            	icons_style = preferences.getString(ICONS_STYLE, "normal");
	                notifyDataSetChanged();
	            } 
	            else if (key.equals(FULLFILENAME_CHECKBOX)) {
	            	fullfilename = preferences.getBoolean(FULLFILENAME_CHECKBOX, false);
	                notifyDataSetChanged();
	            }
	            else if (key.equals(THUMBNAILS_CHECKBOX)) {
	            	thumbnails = preferences.getBoolean(THUMBNAILS_CHECKBOX, true);
	                notifyDataSetChanged();
	            }
	            else if (key.equals(ROOT_CHECKBOX)) {
	            	rootaccess = preferences.getBoolean(ROOT_CHECKBOX, false);
	                notifyDataSetChanged();
	            }
	            else if (key.equals(NUMBER_OF_ELEMENTS_CHECKBOX)) {
	            	numberofelements = preferences.getBoolean(NUMBER_OF_ELEMENTS_CHECKBOX, false);
	                notifyDataSetChanged();
	            }
	            else if (key.equals(ACTIVE_FILELIST_LIST_TEXT)) {
	            	activefilelist_list_text = preferences.getString(ACTIVE_FILELIST_LIST_TEXT, "#d9000000");
	                notifyDataSetChanged();
	            }
	            else if (key.equals(ACTIVE_FILELIST_LIST_BACKGROUND)) {
	            	activefilelist_list_background = preferences.getString(ACTIVE_FILELIST_LIST_BACKGROUND, "#fffafafa");
	                notifyDataSetChanged();
	            }
	        }
	    };
		
		preferences.registerOnSharedPreferenceChangeListener(listener);
		
		// A new row wraps the inflated layout in a LinearLayout and caches its child views in a
		// holder. A recycled row only needs its holder back from the tag.
		if (convertView == null) { 
			RowView = new LinearLayout(getContext());
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(resource, RowView, true);
			
			viewHolder = new ViewHolder();
			
			viewHolder.rowlayout = (LinearLayout) RowView.findViewById(R.id.rowlayout);

			viewHolder.iconlayout = (LinearLayout) RowView.findViewById(R.id.iconlayout);
			float scalesize = getContext().getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding. For example, icon_size 48 at density 2.0 gives
			// 48 × 2.0 + 0.5 = 96.5, so imagesize is 96, and apksize is (48 − 20) × 2.0 + 0.5 =
			// 56.5, so 56.
			imagesize = (int) (icon_size * scalesize + 0.5f);
			apksize = (int) ((icon_size-20) * scalesize + 0.5f);
			
			viewHolder.iconlayout.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));

			viewHolder.dataandsize = (LinearLayout) RowView.findViewById(R.id.dataandsize);
			// The details block is hidden for simple lists except in search mode, where it carries
			// the file path.
			if (typeview.equals("simplelist") && !mode.equals("search"))
				viewHolder.dataandsize.setVisibility(View.GONE);

			viewHolder.label = (TextView) RowView.findViewById(R.id.label);

			viewHolder.topmargin = RowView.findViewById(R.id.topmargin);
			viewHolder.bottommargin = RowView.findViewById(R.id.bottommargin);
			
			viewHolder.ikonka = new ImageView(getContext());
			viewHolder.ikonka = (ImageView) RowView.findViewById(R.id.icon);
			viewHolder.ikonka.setFocusable(false);
			// Clicks are forwarded to whatever icon listener is set at click time, so
			// setOnIconClickListener works for rows created before it was called. The view's tag,
			// set at the end of getView, carries the position.
			viewHolder.ikonka.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onIconClickListener != null) {
						onIconClickListener.onClick(v);
	                }
				}
			});

			viewHolder.size = (TextView) RowView.findViewById(R.id.size);
			viewHolder.date = (TextView) RowView.findViewById(R.id.date);
			
			viewHolder.context_menu = (ImageButton) RowView.findViewById(R.id.context_menu);
			viewHolder.context_menu.setFocusable(false);
			
			// Same late lookup as the icon click; receivers read the row position from the
			// button's tag.
			viewHolder.context_menu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onItemMenuClickListener != null) {
						onItemMenuClickListener.onClick(v);
	                }
				}
			});
			
			RowView.setTag(viewHolder);
		}
		else {
			RowView = (LinearLayout) convertView;
			viewHolder = (ViewHolder) RowView.getTag();
		}

		// When the stored text colour equals this string, ignoring case, the light label colours,
		// white menu icon and white-based selection and focus colours are used. Any other value
		// gets the dark set.
		if (activefilelist_list_text.toLowerCase().equals("#ffffffff")) {
			viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.lightlabel));
			viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
			viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.lightsublabel));
			viewHolder.context_menu.setImageResource(R.drawable.menu_white);
			viewHolder.context_menu.setBackgroundResource(R.drawable.light_ripple_borderless_listcontextmenu);
			
			selectionColor = Color.parseColor("#33ffffff");
			focusColor = Color.parseColor("#1affffff");
		}
		else {
			viewHolder.label.setTextColor(getContext().getResources().getColor(R.color.darklabel));
			viewHolder.size.setTextColor(getContext().getResources().getColor(R.color.darksublabel));
			viewHolder.date.setTextColor(getContext().getResources().getColor(R.color.darksublabel));
			viewHolder.context_menu.setImageResource(R.drawable.menu_dark);
			viewHolder.context_menu.setBackgroundResource(R.drawable.dark_ripple_borderless_listcontextmenu);
			
			selectionColor = Color.parseColor("#33000000");
			focusColor = Color.parseColor("#1a000000");
		}
        
		// The first row shows only the top margin and the last only the bottom margin. In a
		// one-item list, position 0 is also listsize, but the first branch wins, so only the top
		// margin shows.
		if (position == 0) {
			viewHolder.topmargin.setVisibility(View.VISIBLE);
			viewHolder.bottommargin.setVisibility(View.GONE);
		}
		else if (position == listsize) {
			viewHolder.bottommargin.setVisibility(View.VISIBLE);
			viewHolder.topmargin.setVisibility(View.GONE);
		}
		else {
			viewHolder.topmargin.setVisibility(View.GONE);
			viewHolder.bottommargin.setVisibility(View.GONE);
		}
		
			// Directories are tested before any extension, so a folder whose name ends in ".jpg"
			// still gets a folder icon.
			final File file = new File(item);
			
			if (file.isDirectory()) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				// Readable folders get the plain folder icon. Unreadable ones get the no-access
				// icon unless root access is enabled, in which case they get the root-access icon
				// instead.
				if(file.canRead()) {
					if (icons_style.equals("normal")) {
						if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
							viewHolder.ikonka.setImageResource(R.drawable.folder);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder_light);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.folder_classic);
					}
					else if (icons_style.equals("custom")) {
						// Custom style loads a PNG from the icons folder on external storage. If
						// the file is missing or cannot be decoded, the normal-style resource is
						// shown.
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder);
					}
				}
				else if (!rootaccess) {
					if (icons_style.equals("normal")) {
						if (activefilelist_list_text.toLowerCase().equals("#d9000000"))
							viewHolder.ikonka.setImageResource(R.drawable.folder_noaccess);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder_noaccess_light);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.folder_noaccess_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder_noaccess.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder_noaccess.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder_noaccess);
					}
				}
				else {
					if (icons_style.equals("normal")) {
						if (activefilelist_list_text.toLowerCase().equals("#d9000000")) 
							viewHolder.ikonka.setImageResource(R.drawable.folder_rootaccess);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder_rootaccess_light);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.folder_rootaccess_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder_rootaccess.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/folder_rootaccess.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.folder_rootaccess);
					}
				}
			}
			else if (item.toLowerCase().endsWith(".doc") || item.toLowerCase().endsWith(".docx")) {
				// Each extension branch below compares the lowercased path, so ".DOCX" matches
				// too. Branches are tried in order, and the first match decides the icon.
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.doc);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.doc_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/doc.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/doc.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.doc);
				}
			}
			
			else if (item.toLowerCase().endsWith(".xls") || item.toLowerCase().endsWith(".xlsx")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.xls);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.xls_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/xls.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/xls.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.xls);
				}
			}
			
			else if (item.toLowerCase().endsWith(".ppt") || item.toLowerCase().endsWith(".pptx")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.ppt);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.ppt_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/ppt.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/ppt.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.ppt);
				}
			}
			
			else if (item.toLowerCase().endsWith(".txt") || 
					item.toLowerCase().endsWith(".rtf") || 
					item.toLowerCase().endsWith(".xml") || 
					item.toLowerCase().endsWith(".java") || 
					item.toLowerCase().endsWith(".css")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.text);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.text_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/text.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/text.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.text);
				}
			}
			else if (item.toLowerCase().endsWith(".mp3") || 
					item.toLowerCase().endsWith(".wma") || 
					item.toLowerCase().endsWith(".m4a") || 
					item.toLowerCase().endsWith(".ogg") || 
					item.toLowerCase().endsWith(".ape") || 
					item.toLowerCase().endsWith(".wav")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				// With thumbnails on and a non-empty file, the cover loader fills the icon;
				// zero-length files always get the static music icon.
				if (thumbnails && !(file.length() == 0)) {
					coverLoader.loadBitmap(item, viewHolder.ikonka);
				}
				else {
					if (icons_style.equals("normal")) {
						viewHolder.ikonka.setImageResource(R.drawable.music);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.music_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/music.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/music.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.music);
					}
				}
			}
			else if (item.toLowerCase().endsWith(".jpg") || 
					item.toLowerCase().endsWith(".png") || 
					item.toLowerCase().endsWith(".jpeg") || 
					item.toLowerCase().endsWith(".bmp") || 
					item.toLowerCase().endsWith(".gif")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				// Images and videos both go through the thumbnail loader; only the fallback icons
				// differ.
				if (thumbnails && !(file.length() == 0)) {
					tnloader.loadBitmap(item, viewHolder.ikonka);
				}
				else {
					if (icons_style.equals("normal")) {
						viewHolder.ikonka.setImageResource(R.drawable.image);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.image_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/image.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/image.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.image);
					}
				}
			}
			
			else if (item.toLowerCase().endsWith(".avi") || 
					item.toLowerCase().endsWith(".3gp") || 
					item.toLowerCase().endsWith(".mp4") || 
					item.toLowerCase().endsWith(".flv") || 
					item.toLowerCase().endsWith(".mkv")) {
				
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (thumbnails && !(file.length() == 0)) {
					tnloader.loadBitmap(item, viewHolder.ikonka);
				}
				else {
					if (icons_style.equals("normal")) {
						viewHolder.ikonka.setImageResource(R.drawable.video);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.video_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/video.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/video.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.video);
					}
				}
			}

			else if (item.toLowerCase().endsWith(".rar") || 
					item.toLowerCase().endsWith(".zip") || 
					item.toLowerCase().endsWith(".tar") || 
					item.toLowerCase().endsWith(".tar.gz")) {
				// ".tar.gz" also ends with the checked suffixes only through this explicit entry,
				// since ".gz" alone matches no branch and would fall to the generic icon.
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.archive);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.archive_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/archive.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/archive.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.archive);
				}
			}
			
			else if (item.toLowerCase().endsWith(".epub") || 
					item.toLowerCase().endsWith(".djv") || 
					item.toLowerCase().endsWith(".djvu")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.book);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.book_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/book.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/book.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.book);
				}
			}
			
			else if (item.toLowerCase().endsWith(".pdf")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));

				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.pdf);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.pdf_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/pdf.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/pdf.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.pdf);
				}
			}
			else if (item.toLowerCase().endsWith(".apk")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				// APK icons are requested at apksize, which is 20 dp smaller than the row icon.
				if (thumbnails && !(file.length() == 0)) {
					apkiconloader.loadApkIcon(item, viewHolder.ikonka, apksize);
				}
				else {
					if (icons_style.equals("normal")) {
						viewHolder.ikonka.setImageResource(R.drawable.apk);
					}
					else if (icons_style.equals("flat")) {
						viewHolder.ikonka.setImageResource(R.drawable.apk_classic);
					}
					else if (icons_style.equals("custom")) {
						Bitmap bm;
						if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/apk.png").exists())
							bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/apk.png");
						else
							bm = null;
						if (bm != null)
							viewHolder.ikonka.setImageBitmap(bm);
						else
							viewHolder.ikonka.setImageResource(R.drawable.apk);
					}
				}
			}
			else if (item.toLowerCase().endsWith(".html") ||
					item.toLowerCase().endsWith(".htm")) {
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.html);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.html_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/html.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/html.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.html);
				}
			}
			else {
				// Anything not matched above, including files without an extension, gets the
				// generic icon.
				viewHolder.ikonka.setLayoutParams(new LinearLayout.LayoutParams(imagesize, imagesize));
				if (icons_style.equals("normal")) {
					viewHolder.ikonka.setImageResource(R.drawable.noname);
				}
				else if (icons_style.equals("flat")) {
					viewHolder.ikonka.setImageResource(R.drawable.noname_classic);
				}
				else if (icons_style.equals("custom")) {
					Bitmap bm;
					if (new File(Environment.getExternalStorageDirectory() + "/ixtetra/icons/noname.png").exists())
						bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ixtetra/icons/noname.png");
					else
						bm = null;
					if (bm != null)
						viewHolder.ikonka.setImageBitmap(bm);
					else
						viewHolder.ikonka.setImageResource(R.drawable.noname);
				}
			}
		
		// Multi-line labels show the whole name; single-line labels are cut to one line.
		if (fullfilename)
			viewHolder.label.setSingleLine(false);
		else
			viewHolder.label.setSingleLine(true);
		viewHolder.label.setText(file.getName());
		
		// File mode puts a folder label or element count in the size view, and a formatted size
		// for files in non-simple lists. The date is filled for every entry unless the view is a
		// simple list.
		if(mode.equals("file")) {
			if(file.isDirectory()) {
				if (!numberofelements)
					viewHolder.size.setText(R.string.folder);
				else {
					// The element count needs both a readable folder and a non-null listFiles
					// result; otherwise the plain folder label is shown.
					if(file.canRead()) {
						if (file.listFiles() != null)
							viewHolder.size.setText(getContext().getText(R.string.elements) + " " + file.listFiles().length);
						else
							viewHolder.size.setText(R.string.folder);
					}
					else {
						viewHolder.size.setText(R.string.folder);
					}
				}
			}
			else {
				if (!typeview.equals("simplelist")) {
					long bytes = file.length();
					viewHolder.size.setText(FileFunction.getBytesSize(bytes));
				}
			}
			
			if (!typeview.equals("simplelist")) {
				Date lastModDate = new Date(file.lastModified());
				// Formats with the device locale, for example a day, abbreviated month, year and
				// 24-hour time such as "05 Mar 2021 14:07" in English.
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
				String formattedDateString = formatter.format(lastModDate);
				viewHolder.date.setText(formattedDateString);
			}
		}
		else if (mode.equals("search")) {
			// Search rows hide the date and use the size line for the full path, so results from
			// different folders can be told apart.
			viewHolder.date.setVisibility(View.GONE);
			viewHolder.size.setText(file.getPath());
		}
		
		// Icons of hidden files or listed hidden paths are drawn at 120 of 255 opacity; all others
		// are reset to full, which clears dimming left on a recycled row.
		if (file.isHidden()) {
			viewHolder.ikonka.setAlpha(120);
		}
		else if (hiddenelements.contains(file.getPath())) {
			viewHolder.ikonka.setAlpha(120);
		}
		else {
			viewHolder.ikonka.setAlpha(255);
		}
		
		// A null entry means the position has no selection record, and the row background is then
		// left as it was.
		Boolean checked = checkedFiles.get(position);
		
	    if (checked != null) {
	    	if (checked) {
	    		viewHolder.rowlayout.setBackgroundColor(selectionColor);
	        }
	        else {
				// The focused row fades from focusColor to the list background over 1400 ms.
				// unFocusChild clears the focus 1600 ms later, after the fade ends, and the next
				// redraw sets the row transparent.
				if (focusOnePosition == position) {
					final ColorDrawable one = new ColorDrawable(focusColor);
					ColorDrawable two = new ColorDrawable(Color.parseColor(activefilelist_list_background));

					ColorDrawable[] color = {one, two};

					final TransitionDrawable trans = new TransitionDrawable(color);
					viewHolder.rowlayout.setBackgroundDrawable(trans);
					trans.startTransition(1400);
					unFocusChild();
				}
				else {
					viewHolder.rowlayout.setBackgroundColor(Color.TRANSPARENT);
				}
	        }
	    }
		
		// Position tags let the click listeners and their receivers know which row was tapped.
		viewHolder.context_menu.setTag(position);
		viewHolder.ikonka.setTag(position);

	    return RowView;
	}

	/**
	 * Sets the row to highlight and redraws, so the next bind of that position starts the fade.
	 */
	public void focusChild(int position){
	  focusOnePosition = position;
	  notifyDataSetChanged();
	}

	/**
	 * Posts the reset to the looper of the thread that calls getView, so both the field change and
	 * the redraw run there.
	 */
	private void unFocusChild(){
		new Handler().postDelayed(new Runnable() {
	            public void run() {
	                focusOnePosition = -1;
	                notifyDataSetChanged();
	            }
	        }, 1600);
	}

	/**
	 * Flips one position and redraws. The position must already have a key, since get() is unboxed
	 * directly.
	 */
	public void toggleChecked(int position) {
		if (checkedFiles != null) {
			if (checkedFiles.get(position)) {
		    	checkedFiles.put(position, false);
		    }
		    else {
		    	checkedFiles.put(position, true);
		    }
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Sets one position to checked without flipping, so a caller can loop over every position to
	 * select all.
	 */
	public void allToggleChecked(int position) {
		checkedFiles.put(position, true);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns true only when no position is checked, meaning selection mode can end.
	 */
	public boolean stopSelecting() {
		if (checkedFiles.containsValue(true)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Walks keys 0 to size-1 in order, so the result is ascending. For example, with {0:false,
	 * 1:true, 2:true} it returns [1, 2].
	 */
	public List<Integer> getCheckedItemPositions() {
		List<Integer> checkedItemPositions = new ArrayList<Integer>();
		
		for (int i = 0; i < checkedFiles.size(); i++) {
			if (checkedFiles.get(i)) {
				checkedItemPositions.add(i);
			}
		}

		return checkedItemPositions;
	}
	
	/**
	 * Rebuilds the selection with one unchecked entry per new path. It does not change the shown
	 * items, listsize or the view, and it does not call notifyDataSetChanged.
	 */
	public void refreshList(ArrayList<String> pathes) {
		checkedFiles.clear();
		for (int i = 0; i < pathes.size(); i++) {
            checkedFiles.put(i, false);
        }
	}

	/**
	 * Child views of one row, looked up once at inflation and stored as the row's tag.
	 */
	static class ViewHolder {
		LinearLayout rowlayout;
		LinearLayout iconlayout;
		LinearLayout dataandsize;
        TextView label;
        TextView size;
        TextView date;
        View topmargin;
        View bottommargin;
        ImageView ikonka;
        ImageButton context_menu;
    }
	
	/**
	 * Stored and read on each menu click, so it can be set or replaced at any time.
	 */
	public void setOnItemMenuClickListener(OnClickListener onItemMenuClickListner) {
		onItemMenuClickListener = onItemMenuClickListner;
    }
	
	/**
	 * Stored and read on each icon click; a null listener makes icon taps do nothing.
	 */
	public void setOnIconClickListener(OnClickListener onIconClickListner) {
		onIconClickListener = onIconClickListner;
    }
}
