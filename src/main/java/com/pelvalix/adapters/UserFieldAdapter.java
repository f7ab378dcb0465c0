/*
 * Renders the detail list of one time entry: a fixed block of e-Billing status, client and matter
 * rows, then one row per user field value, then the narrative row last. getCount and getView share
 * one position scheme. FieldPosAware.showEbhStatus decides whether the e-Billing row exists, and
 * the other FieldPosAware methods say which leading position is which fixed row. A user field row
 * gets an editable typed cell when its value has a special format, and a read-only caption/detail
 * cell otherwise. The e-Billing row parses the entry's status XML with a SAX handler that feeds
 * the nested builder, whose HTML is shown through Html.fromHtml.
 */
package com.pelvalix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalix.app.R;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.UserField;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.IUserFieldCell;
import com.pelvalix.view.SpecialBooleanUserFieldCell;
import com.pelvalix.view.SpecialDateFieldUserFieldCell;
import com.pelvalix.view.SpecialFloatFieldUserFieldCell;
import com.pelvalix.view.SpecialFreeFormUserFieldCell;
import com.pelvalix.view.SpecialIntFieldUserFieldCell;
import com.pelvalix.view.UserFieldValCell;

import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class UserFieldAdapter extends BillableAdapter<UserFieldValue> {

	private final Entry entry;
	private final FieldPosAware mFieldPosAware;
	
	/**
	 * Attached to every typed cell so that edits reach the owner of this adapter.
	 */
	private IUserFieldCell.OnUserFieldChangedListener changeListener = null;
	
	private static final String TAG = "UserFieldAdapter";
	
	private ThemesManager mThemesManager;

    /**
     * Number of fixed rows when the e-Billing row is shown: e-Billing status, client, matter and
     * narrative. There is one less when that row is hidden.
     */
    public static final int SHOW_ALWAYS_FIELD = 4;

    /**
     * Supplied by the owner to place the fixed rows. The positions it returns must fall within the
     * leading fixed block that getView sends to getClientMatterEbillingView.
     */
    public interface FieldPosAware {

        /**
         * @return <code>true</code> in case EBH status field present and <code>false</code> - otherwise.
         */
        public boolean showEbhStatus();

        /**
         * @return Return the position of the e-Billing status field.
         */
        public int getEbillingStatusPos();

        /**
         * @return Return the position of the client field.
         */
        public int getClientPos();

        /**
         * @return Return the position of the matter field.
         */
        public int getMatterPos();

    }

    public UserFieldAdapter(Context context,
                            List<UserFieldValue> objects, Entry currentEntry, FieldPosAware fieldPosAware,
                            IUserFieldCell.OnUserFieldChangedListener chListener) {
        super(context, 0, 0, objects);
        this.entry = currentEntry;
        changeListener = chListener;
        mFieldPosAware = fieldPosAware;
        // Client and matter are appended after the user field values so that setBillableCategories
        // also covers the two fixed rows. The capacity of size + 2 fits them exactly.
        List<Validation> billableList = new ArrayList<>(objects.size() + 2);  //for client and matter
        billableList.addAll(objects);
        billableList.add(currentEntry.getClientRef());
        billableList.add(currentEntry.getMatter());
        setBillableCategories(billableList);
        // If the theme manager cannot be loaded, the error is logged and mThemesManager stays
        // null.
        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }


    @Override
    public int getCount() {
        // Example: three user field values with the e-Billing row shown give 3 + 4 - 0 = 7 rows.
        // With that row hidden they give 3 + 4 - 1 = 6.
        return super.getCount() + UserFieldAdapter.SHOW_ALWAYS_FIELD
                - (mFieldPosAware.showEbhStatus() ? 0 : 1); // + e-Billing status + client +
                                                            // matter + narrative
    }

    /**
     * Adds the values one at a time through add. The billable categories set in the constructor
     * are not recomputed here.
     */
    public void addAll(List<UserFieldValue> entryCollection) {
        for (UserFieldValue entry : entryCollection) {
            add(entry);
        }
    }


    private View getClientMatterEbillingView(int position, View convertView) {
        UserFieldValCell cell;
        if(convertView != null && convertView instanceof UserFieldValCell) {
            cell = (UserFieldValCell) convertView;
        }
        else {
            cell = new UserFieldValCell(getContext(), null);
        }
        
        UserFieldValCell.ViewHolder holder = (UserFieldValCell.ViewHolder) cell.getTag();
        // The cell is filled only for a position that FieldPosAware reports. For any other
        // position it is returned with its previous contents.
        if (position == mFieldPosAware.getEbillingStatusPos()) {
            setEbillingStatusView(holder);
        }
        else if (position == mFieldPosAware.getClientPos()) {
            setClientView(holder);
        }
        else if (position ==  mFieldPosAware.getMatterPos()) {
            setMatterView(holder);
        }

        return cell;
    }
    
    private View getNarrativeView(View convertView) {
        UserFieldValCell cell;
        if(convertView != null && convertView instanceof UserFieldValCell) {
            cell = (UserFieldValCell) convertView;
        }
        else {
            cell = new UserFieldValCell(getContext(), null);
        }
        
        UserFieldValCell.ViewHolder holder = (UserFieldValCell.ViewHolder) cell.getTag();
        TranslationsManager translationsManager = TranslationsManager.getInstance();
        holder.tvCaption.setText(translationsManager.getTString(TranslationCaptions.ENTRY_NARATIVE_CAPTION) + ":");
        holder.tvDetail.setTextColor(getContext().getResources().getColor(R.color.Detail_detail_cell_caption));
        // The text is shown on a single line unless the server allows returns, which matches the
        // text rewrite below.
        holder.tvDetail.setSingleLine(!ServerSettingsManager.allowReturns());
        if (entry.getNarrative() != null)
        {
        	// The rewrite is written back into the entry, so each render normalises its narrative.
        	// For example "a<BR>b" becomes "a", newline, "b", and with returns disallowed it then
        	// becomes "a b".
        	entry.setNarrative(entry.getNarrative().replaceAll("(?i)<br>", "\n"));
        	if(!ServerSettingsManager.allowReturns())
        	{
        		entry.setNarrative(entry.getNarrative().replaceAll( "\\r\\n|\\r|\\n", " "));
        	}        	
        }
        holder.tvDetail.setText(entry.getNarrative());
        return cell;
    }

    private View getUserFieldValueCell(UserFieldValue item, View convertView) {
        UserFieldValCell cell;
        if(convertView != null && convertView instanceof UserFieldValCell) {
            cell = (UserFieldValCell) convertView;
        }
        else {
            cell = new UserFieldValCell(getContext(), null);
        }
        
        UserFieldValCell.ViewHolder holder = (UserFieldValCell.ViewHolder) cell.getTag();
        holder.tvCaption.setText(UserFieldValue.getCaption(item));
        // An invalid value shows only its id. A valid value with a name shows "id: name" in the
        // theme colour, e.g. id 12 and name Travel give "12: Travel". A valid value without a name
        // shows nothing.
        if(item.isInvalid())
        {
        	holder.tvDetail.setText(item.getId());
        }
        else
        {
        	if (item.getName() != null) {
        		holder.tvDetail.setTextColor(mThemesManager.getBillableCategoryColorFromTheme(item));
        		holder.tvDetail.setText(String.format("%s: %s", item.getId(), item.getName()));
        	}
        	else {
        		holder.tvDetail.setText("");
        	}
        }
        
        return cell;
    }
    
    /**
     * Builds an editable typed cell, reusing convertView only when it is already of the matching
     * cell class. The caller must not pass a NONE type, because that case leaves cell null and the
     * calls after the switch need it; getView only calls here for non-NONE values. The position
     * given is the user field index, not the list row.
     */
    public View getSpecialUserFieldView(UserFieldValue item, View convertView, int position) {
    	IUserFieldCell cell = null;
    	UserField.SpecialFormattedFields type = item.getSpecialFormattedType();
    	switch (type) {
    	case NONE:
    		break;
    	case BOOLEANFIELD:
    		if(convertView != null && convertView instanceof SpecialBooleanUserFieldCell) {
    			cell = (SpecialBooleanUserFieldCell) convertView;
    		}
    		else {
    			cell = new SpecialBooleanUserFieldCell(getContext(), null);
    		}
    		
    		break;
    	case DATEFIELD:
    		if(convertView != null && convertView instanceof SpecialDateFieldUserFieldCell) {
    			cell = (SpecialDateFieldUserFieldCell) convertView;
    		}
    		else {
    			cell = new SpecialDateFieldUserFieldCell(getContext(), null);
    		}
    		
    		break;
    	case FLOATFIELD:
    		if(convertView != null && convertView instanceof SpecialFloatFieldUserFieldCell) {
    			cell = (SpecialFloatFieldUserFieldCell) convertView;
    		}
    		else {
    			cell = new SpecialFloatFieldUserFieldCell(getContext(), null);
    		}
    			
    		// The bounds come from the field's min and max narrative settings and default to 0
    		// when the value has no UserField. max and min are declared here and reused by the
    		// INTFIELD case.
    		long max = 0;
    		long min = 0;
    		if (item.getUserField() != null) {
    			max = item.getUserField().getMaxNarrative();
    			min = item.getUserField().getMinNarrative();
    		}
    		((SpecialFloatFieldUserFieldCell) cell).setMaxValue(max);
    		((SpecialFloatFieldUserFieldCell) cell).setMinValue(min);
    		
    		break;
    	case FREEFORM:
    		// The server length limit is looked up by the field's level number and applied only
    		// when it is positive, so a value of 0 or less leaves the cell's existing limit as it
    		// is.
    		int level = UserField.getLevelNumber(item.getLevel());
			int maxLengthValue = ServerSettingsManager.getMaxLengthU(level);
    		
    		if(convertView != null && convertView instanceof SpecialFreeFormUserFieldCell) {
    			cell = (SpecialFreeFormUserFieldCell) convertView;
    		}
    		else {
    			cell = new SpecialFreeFormUserFieldCell(getContext(), null);
    		}
    		
    		if(maxLengthValue > 0)
    		{
    			((SpecialFreeFormUserFieldCell) cell).setMaxLength(maxLengthValue);
    		}
    		break;
    	case INTFIELD:
    		if(convertView != null && convertView instanceof SpecialIntFieldUserFieldCell) {
    			cell = (SpecialIntFieldUserFieldCell) convertView;
    		}
    		else {
    			cell = new SpecialIntFieldUserFieldCell(getContext(), null);
    		}
    			
    		max = 0;
    		min = 0;
    		if (item.getUserField() != null) {
    			max = item.getUserField().getMaxNarrative();
    			min = item.getUserField().getMinNarrative();
    		}
    		((SpecialIntFieldUserFieldCell) cell).setMaxValue(max);
    		((SpecialIntFieldUserFieldCell) cell).setMinValue(min);

    		break;
    	}
    	
    	cell.setCaption(UserFieldValue.getCaption(item));
    	cell.setValue(item.getValue());
    	cell.setPosition(position);
    	// The listener receives changes from the typed cell, which knows its user field index
    	// through setPosition.
    	cell.setOnUserFieldChangedListener(changeListener);
    	return (View) cell;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        // With the e-Billing row shown, rows 0 to 2 are the fixed rows; with it hidden, rows 0 and
        // 1 are. The last row is always the narrative.
        if (position < (SHOW_ALWAYS_FIELD - ((mFieldPosAware.showEbhStatus()) ? 1 : 2))  ) {
            view = getClientMatterEbillingView(position, convertView);
        } else if (position == (this.getCount() - 1)) {
            view = getNarrativeView(convertView);
        } else {
            // skip the leading fixed rows to get the user field index
            position =  position - (SHOW_ALWAYS_FIELD - ((!mFieldPosAware.showEbhStatus()) ? 2 : 1));

            // Example: with the e-Billing row shown and two values, rows 3 and 4 map to items 0
            // and 1 by subtracting 3. With that row hidden, rows 2 and 3 map to them by
            // subtracting 2.
            UserFieldValue item = getItem(position);
            // Values with a special format get an editable typed cell, and all others get a
            // read-only caption and detail cell.
            view = item.getSpecialFormattedType() != UserField.SpecialFormattedFields.NONE ? getSpecialUserFieldView(item, convertView, position):  getUserFieldValueCell(item, convertView);
        }

        return view;
    }

	private void setEbillingStatusView(UserFieldValCell.ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(
				TranslationCaptions.EBILLING_STATUS_CAPTION) + ":");

		// The handler only fills this builder while parsing. The detail text is set when the
		// document ends.
		final EBillingStatusHtmlBuilder builder = new EBillingStatusHtmlBuilder(getContext());

		try {
			// A parse failure is logged rather than thrown to the caller.
			Xml.parse(entry.getEBillingStatus(), new DefaultHandler() {

				private static final String STATUS_TAG = "status";
				private static final String MESSAGE_TAG = "message";
				private static final String SEVERITY_ATTR = "severity";

				private StringBuilder mCurMessageBuilder;
				private EBillingStatusHtmlBuilder.Severity mCurMessageSeverity;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts)
						throws SAXException {
					if (STATUS_TAG.equals(qName)) {
						// The timestamp attribute becomes the time shown on the passed-validation
						// line.
						builder.setTimestamp(atts.getValue("timestamp"));
					} else if (MESSAGE_TAG.equals(qName)) {
						// Each message starts a fresh text buffer. Its severity attribute is
						// matched case-insensitively against INFO, WARNING and ERROR, e.g.
						// "warning" gives WARNING.
						mCurMessageBuilder = new StringBuilder();
						mCurMessageSeverity = EBillingStatusHtmlBuilder.Severity
								.fromString(atts.getValue(SEVERITY_ATTR));
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					// Only the closing message tag commits the collected text, routed by severity.
					// Only ERROR marks the status as failed in the builder.
					if (MESSAGE_TAG.equals(qName)) {
						final String msg = mCurMessageBuilder.toString();
						switch (mCurMessageSeverity) {
						case ERROR:
							builder.addError(msg);
							break;
						case WARNING:
							builder.addWarning(msg);
							break;
						case INFO:
							builder.addInfo(msg);
							break;
						}
					}
				}

				@Override
				public void endDocument() throws SAXException {					
					try {
						String html = builder.build();						
						// The build and HTML conversion errors are caught here because the builder
						// declares a plain Exception.
						holder.tvDetail.setText(Html.fromHtml(html));
					} catch (Exception e) {
						Logger.getLogger().error(TAG, e);
					}
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					// Text before the first message element, such as text inside status, is
					// ignored because no buffer exists yet.
					if (mCurMessageBuilder != null) {
						mCurMessageBuilder.append(ch, start, length);
					}
				}

			});
		} catch (SAXException e) {
			Logger.getLogger().error(TAG, e);
		}
	}

	private void setClientView(UserFieldValCell.ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(
				TranslationCaptions.ENTRY_CLIENT_CAPTION) + ":");
				
        Client client = entry.getClientRef();
        if (client != null) {
        	final String clientId = client.getId();
            if (client.getName() != null) {
                holder.tvDetail.setTextColor(mThemesManager.getBillableCategoryColorFromTheme(client));
                holder.tvDetail.setText(String.format("%s:%s", clientId, client.getName()));
            }
            else {
            	holder.tvDetail.setTextColor(Color.RED);
            	holder.tvDetail.setText(String.format("%s:%s", clientId, TranslationsManager
            			.getInstance().getTString(TranslationCaptions.INVALID_CLIENT_CAPTION)));
            }
        }
        else if (entry.getClientId() != null && !entry.getClientId().isEmpty()) {
        	holder.tvDetail.setTextColor(Color.RED);
        	holder.tvDetail.setText(String.format("%s:%s", entry.getClientId(), TranslationsManager
        			.getInstance().getTString(TranslationCaptions.INVALID_CLIENT_CAPTION)));
        }
        else {
            holder.tvDetail.setText("");
        }		
	}

	private void setMatterView(UserFieldValCell.ViewHolder holder) {
		holder.tvCaption.setText(TranslationsManager.getInstance().getTString(
				TranslationCaptions.ENTRY_MATTER_CAPTION) + ":");
		
        Matter matter = entry.getMatter();
        if (matter != null) {
        	final String matterId = matter.getId();
        	if (matter.getName() != null) {
                holder.tvDetail.setTextColor(mThemesManager.getBillableCategoryColorFromTheme(matter));
                holder.tvDetail.setText(String.format("%s:%s", matterId, matter.getName()));
            }
            else {
            	holder.tvDetail.setTextColor(Color.RED);
            	holder.tvDetail.setText(String.format("%s:%s", matterId, TranslationsManager
            			.getInstance().getTString(TranslationCaptions.INVALID_MATTER_CAPTION)));
            }
        }
        else if (entry.getMatterId() != null && !entry.getMatterId().isEmpty()) {
        	holder.tvDetail.setTextColor(Color.RED);
        	holder.tvDetail.setText(String.format("%s:%s", entry.getMatterId(), TranslationsManager
        			.getInstance().getTString(TranslationCaptions.INVALID_MATTER_CAPTION)));
        }
        else {
            holder.tvDetail.setText("");
        }		
	}
		
	/**
	 * Collects severity-tagged messages, then renders them as coloured bullet lines joined by br
	 * tags for Html.fromHtml. When no error was added, build appends a passed line itself, so each
	 * call adds another one.
	 */
	private static class EBillingStatusHtmlBuilder {
		
		private enum Severity {
			INFO, WARNING, ERROR;

			public static Severity fromString(String string) {
				return valueOf(string.toUpperCase(Locale.US));
			}
		}

		private static class Message {

			private final String mText;
			private final Severity mSeverity;

			public Message(String text, Severity severity) {
				mText = text;
				mSeverity = severity;
			}

			public String getText() {
				return mText;
			}

			public Severity getSeverity() {
				return mSeverity;
			}
		}

		private final List<Message> mMessages = new ArrayList<Message>();
		private final Context mContext;
		/**
		 * Set only by addError; it decides whether build appends the passed line.
		 */
		private boolean mHasErrors = false;
		/**
		 * Stays empty until a status element supplies it, and an empty value makes utcToLocal
		 * return an empty string.
		 */
		private String mUtcTimestamp = "";
		
		public EBillingStatusHtmlBuilder(Context context) {
			mContext = context;
		}

		public EBillingStatusHtmlBuilder addError(String text) {
			mHasErrors = true;
			mMessages.add(new Message(text, Severity.ERROR));
			return this;
		}

		public EBillingStatusHtmlBuilder addWarning(String text) {
			mMessages.add(new Message(text, Severity.WARNING));
			return this;
		}

		public EBillingStatusHtmlBuilder addInfo(String text) {
			mMessages.add(new Message(text, Severity.INFO));
			return this;
		}
		
		public EBillingStatusHtmlBuilder setTimestamp(String utcTimestamp) {
			mUtcTimestamp = utcTimestamp;
			return this;
		}

		
		@SuppressLint("SimpleDateFormat")
		private static String utcToLocal(String utcTimestamp) {
			String resultDate = "";
			final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = utcDateFormat.parse(utcTimestamp);
				DateFormat outputFormat = DateFormat.getDateTimeInstance();
				resultDate = outputFormat.format(date);
			} catch (ParseException e) {
				Logger.getLogger().error("Unable to parse date " + utcTimestamp);
			}
			return resultDate;
		}
		
		public String build() throws Exception {
			// With no error message, a localised passed line carrying the converted timestamp is
			// appended after the other messages.
			if (!mHasErrors) {
				String text = String.format(TranslationsManager.getInstance().getTString(
						TranslationCaptions.PASSED_EBH_VALIDATION_CAPTION) + ": %s", utcToLocal(mUtcTimestamp));
				mMessages.add(new Message(text, Severity.INFO));
			}

			final XmlSerializer xmlSerializer = Xml.newSerializer();
			final StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			// Each message becomes a font element with its severity colour, a bullet entity and
			// the text. A br separates messages but none follows the last, e.g. two messages give
			// font, br, font.
			for (int i = 0; i < mMessages.size(); ++i) {
				final Message m = mMessages.get(i);
				xmlSerializer.startTag(null, "font");
				xmlSerializer.attribute(null, "color", getColorValue(m.getSeverity()));
				xmlSerializer.entityRef("bull");
				xmlSerializer.text(m.getText());
				xmlSerializer.endTag(null, "font");
				if (i != mMessages.size() - 1) {
					xmlSerializer.startTag(null, "br");
					xmlSerializer.endTag(null, "br");
				}
			}
			xmlSerializer.endDocument();
			
			return writer.toString();
		}

		private String getColorValue(Severity severity) {
			int colorRes = 0;
			switch (severity) {
			case ERROR:
				colorRes = R.color.Ebh_message_error;
				break;
			case WARNING:
				colorRes = R.color.Ebh_message_warning;
				break;
			case INFO:
				colorRes = R.color.Ebh_message_info;
				break;
			}
			// The alpha byte is masked off so that the colour attribute holds an RGB value, e.g.
			// 0xFFCC0000 becomes "#cc0000".
			final int color = (mContext.getResources().getColor(colorRes) & 0xffffff);
			return "#" + Integer.toHexString(color);
		}
		
	}

}
