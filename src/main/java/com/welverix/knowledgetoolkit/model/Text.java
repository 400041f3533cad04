/*
 * Converts a piece of styled Android text to and from a delimiter-based string format that looks
 * like JSON, keeping the plain text and its formatting spans. getJson writes the id, the text and
 * one list for each span kind (alignment, style, underline, margin, bullet, URL, size and colors),
 * giving each span's value with its start and end offsets. setJson reads that form back by
 * rebuilding the text and reapplying every listed span. setCommonJson unwraps an exported
 * envelope, checks its type, and passes the inner "this" value to setJson. All delimiters are
 * static strings that setTags builds once from the class name.
 */
package com.welverix.knowledgetoolkit.model;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.welverix.knowledgetoolkit.ui.helper.RichTextEditor;

import org.apache.commons.lang3.StringUtils;

public class Text extends DataContent {
	
	/**
	 * Prefix "Text_", built from the class's simple name and shared by every delimiter below, so a
	 * tag from this format cannot match another content type's tags.
	 */
	static String tagName;
	/**
	 * Used only by setCommonJson: jsonSplit separates envelope properties, and propSplit separates
	 * each name from its value.
	 */
	static String jsonSplit;
	static String propSplit;
	static String singlePropSplit;
	/**
	 * Separates one span entry from the next inside a span list.
	 */
	static String valSplit;
	/**
	 * Separates the top-level properties that getJson writes and setJson reads.
	 */
	static String tspSplit;
	/**
	 * This and each tag below split the fields inside one span entry. Every span kind has its own
	 * tag.
	 */
	static String aspSplit;
	
	static String saspSplit;
	static String slaspSplit;
	static String lmaspSplit;
	static String baspSplit;
	static String uaspSplit;
	static String szaspSplit;
	static String fcaspSplit;
	static String bcaspSplit;
	
	/**
	 * Must be a Spannable for setJson's span steps. setJson meets this by installing a
	 * SpannableString.
	 */
	public Spanned textContent;
	public Spanned getTextContent() {
		return textContent;
	}
	public void setTextContent(Spanned textContent) {
		this.textContent = textContent;
	}
	
	static{
		// Runs once at class load, so the delimiters are set before any parse or export.
		Text.setTags();
	}
	
	public static void setTags(){

		// Gives "Text_", so the next line produces "<Text_jsp>".
		Text.tagName = Text.class.getSimpleName()+"_";
		
		Text.jsonSplit = "<"+Text.tagName+"jsp>";
		Text.propSplit = "<::"+Text.tagName+"::>";
		Text.valSplit="<"+Text.tagName+"avssp>";
		Text.tspSplit="<"+Text.tagName+"ttsp>";

		Text.singlePropSplit="<:"+Text.tagName+":>";
		Text.aspSplit="<"+Text.tagName+"afsp>";
		
		Text.saspSplit="<"+Text.tagName+"safsp>";
		Text.slaspSplit="<"+Text.tagName+"slafsp>";
		
		Text.lmaspSplit="<"+Text.tagName+"lnafsp>";
		Text.baspSplit="<"+Text.tagName+"bafsp>";
		Text.uaspSplit="<"+Text.tagName+"uafsp>";
		Text.szaspSplit="<"+Text.tagName+"szafsp>";
		Text.fcaspSplit="<"+Text.tagName+"fcafsp>";
		Text.bcaspSplit="<"+Text.tagName+"bcafsp>";
		
	}
	
	public Text(InfoBase parent){
		// The parent is the InfoBase that owns this content.
		setParent(parent);
	}

	@Override
	public void setCommonJson(String json) throws InterruptedException, Exception {
		// Drops the first and last characters, the wrapping braces, before splitting on whole
		// delimiters.
		String[] substrings=StringUtils.splitByWholeSeparator(json.substring(1, json.length()-1), Text.jsonSplit);
		boolean foundType=false;
		String[] splits;
		String prop;
		String value;
		for(String substring: substrings){
			// String.split treats the tag as a regex, but the tag has no metacharacters, so it
			// matches literally.
			splits = substring.split(Text.propSplit);
			splits[0]=splits[0].replace("\"","");
			prop=splits[0];
			value=InfoBase.validateValue(splits);
			if(prop.equals("type")){
				// The type must equal "Text", the simple class name. Any other value throws.
				if(value.equals(getClass().getSimpleName())){foundType=true;}else{throw new Exception("Not a valid exported Content");}
			}else if(prop.equals("this")){
				// Hands the inner serialized form produced by getJson to setJson.
				setJson(value);
			}else if(prop.equals("children")){
				// An empty list such as "{}" leaves two braces and nothing between them, so it is
				// skipped, along with the type check below.
				if (value.substring(1, value.length()-1).length()==0){
					continue;
				}
			}
			// Runs after every property except an empty children list, so "type" must come first
			// or the first other property throws.
			if(!foundType){throw new Exception("Not a valid wxported content");};
		}
		
		
	}

	@Override
	public void setJson(String json) throws InterruptedException{
		// Removes the "{" and "}" that getJson puts around the whole string.
		String[] substrings=StringUtils.splitByWholeSeparator(json.substring(1, json.length()-1), Text.tspSplit);
		String prop;
		String value;
		String[] splits;
		for(String substring: substrings){
			splits = StringUtils.splitByWholeSeparator(substring, Text.singlePropSplit);
			// Names arrive quoted, such as "\"id\"", and are unquoted so the equals checks match.
			splits[0]=splits[0].replace("\"","");
			prop=splits[0];
			value=InfoBase.validateValue(splits);
			if(prop.equals("id")){
				// A non-numeric id throws NumberFormatException.
				setId(Integer.parseInt(value));
			}else if(prop.equals("text")){
				// Replaces the content with a new SpannableString with no spans. The span lists
				// below cast this object to Spannable and add to it, so they must come after
				// "text", as getJson writes them.
				setTextContent(new SpannableString(value));
			}else if(prop.equals("alignments")){
				// An empty list is exactly "{}" (two characters), so anything longer holds at
				// least one entry.
				if(value.length()>2){
				String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
				for(String substring2: substrings2){
					// The fields are alignment name, start and end. An entry with fewer than three
					// fields is skipped.
					splits = StringUtils.splitByWholeSeparator(substring2, Text.aspSplit);
					// Each range gets its own span with the alignment of one of the editor's
					// spans. ALIGN_OPPOSITE becomes right, ALIGN_CENTER becomes center, and any
					// other valid name becomes left.
					if(splits.length>2){
					((Spannable)getTextContent()).setSpan(new AlignmentSpan.Standard((Layout.Alignment.valueOf(splits[0])==Layout.Alignment.ALIGN_OPPOSITE?
							RichTextEditor.alignRightSpan:(Layout.Alignment.valueOf(splits[0])==Layout.Alignment.ALIGN_CENTER?
									RichTextEditor.alignCenterSpan:RichTextEditor.alignLeftSpan)).getAlignment()),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				}
			}else if(prop.equals("styles")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.saspSplit);
						// The first field is a Typeface style constant, for example 1 for bold or
						// 2 for italic.
						if(splits.length>2){
							 ((Spannable)getTextContent()).setSpan(new StyleSpan(Integer.parseInt(splits[0])),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}else if(prop.equals("styleLines")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.slaspSplit);
						// Underlines carry no value, so only the start and end are needed.
						if(splits.length>1){
							((Spannable)getTextContent()).setSpan(new UnderlineSpan(),Integer.parseInt(splits[0]), Integer.parseInt(splits[1]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
			}else if(prop.equals("leadingMargin")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.lmaspSplit);
						// EXCLUSIVE_INCLUSIVE lets text typed at the span's end inherit the
						// margin, unlike the exclusive spans.
						if(splits.length>2){
							((Spannable)getTextContent()).setSpan(new LeadingMarginSpan.Standard(Integer.parseInt(splits[0])),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
						}
					}
			}else if(prop.equals("bullet")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.baspSplit);
						// Only positions are stored, so every restored bullet gets a fixed gap
						// width of 20.
						if(splits.length>1){
							((Spannable)getTextContent()).setSpan(new BulletSpan(20),Integer.parseInt(splits[0]), Integer.parseInt(splits[1]),  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
						}
					}
			}else if(prop.equals("url")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.uaspSplit);
						// The URL string is the first field, before start and end.
						if(splits.length>2){
							((Spannable)getTextContent()).setSpan(new URLSpan(splits[0]),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
			}else if(prop.equals("styleSize")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.szaspSplit);
						// AbsoluteSizeSpan(int) treats the number as a size in pixels.
						if(splits.length>2){
							 ((Spannable)getTextContent()).setSpan(new AbsoluteSizeSpan(Integer.parseInt(splits[0])),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}	
			}else if(prop.equals("fColor")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.fcaspSplit);
						// Colors are signed ARGB ints. Opaque black, 0xFF000000, is written as
						// -16777216, and parseInt reads it back unchanged.
						if(splits.length>2){
							 ((Spannable)getTextContent()).setSpan(new ForegroundColorSpan(Integer.parseInt(splits[0])),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}else if(prop.equals("bColor")){
				if(value.length()>2){
					String[] substrings2=StringUtils.splitByWholeSeparator(value.substring(1, value.length()-1), Text.valSplit);
					for(String substring2: substrings2){
						splits = StringUtils.splitByWholeSeparator(substring2, Text.bcaspSplit);
						// Same signed-int color handling as the foreground list.
						if(splits.length>2){
							 ((Spannable)getTextContent()).setSpan(new BackgroundColorSpan(Integer.parseInt(splits[0])),Integer.parseInt(splits[1]), Integer.parseInt(splits[2]),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}
		
	}
	
	@Override
	public String getJson() throws InterruptedException{
		// The property order written here is the order setJson relies on, with "text" before every
		// span list.
		StringBuffer json=new StringBuffer();
		
		json.append("{\"id\"");
		json.append(Text.singlePropSplit);
		json.append(getId());
		json.append(Text.tspSplit);

		// toString drops the spans, so they are written separately in the lists that follow.
		String text=getTextContent().toString();
		json.append("\"text\""+Text.singlePropSplit+"\""+text+"\""+Text.tspSplit);
		
		json.append("\"alignments\""+Text.singlePropSplit+"{");
		// Collects every alignment span that overlaps the whole text.
		AlignmentSpan[] aligns = getTextContent().getSpans(0,getTextContent().length(), AlignmentSpan.class);
		for(int i=0; i<aligns.length;i++){
			// Writes, for example, "ALIGN_CENTER<Text_afsp>0<Text_afsp>5".
			// Layout.Alignment.valueOf in setJson reads the enum name back.
			json.append(aligns[i].getAlignment().name()+Text.aspSplit+getTextContent().getSpanStart(aligns[i])+Text.aspSplit+getTextContent().getSpanEnd(aligns[i]));
			// The separator goes only between entries, so two spans produce "a<Text_avssp>b".
			if(aligns.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"styles\""+Text.singlePropSplit+"{");
		StyleSpan[] styles = getTextContent().getSpans(0, getTextContent().length(), StyleSpan.class);
		for (int i=0; i < styles.length; i++) {
			// getStyle returns the Typeface int that StyleSpan's constructor takes on load.
			json.append(styles[i].getStyle()+Text.saspSplit+getTextContent().getSpanStart(styles[i])+Text.saspSplit+getTextContent().getSpanEnd(styles[i]));
			if(styles.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"styleLines\""+Text.singlePropSplit+"{");
		UnderlineSpan[] lines = getTextContent().getSpans(0, getTextContent().length(), UnderlineSpan.class);
		for (int i=0; i < lines.length; i++) {
			// Only offsets are written, because an underline has no value.
			json.append(getTextContent().getSpanStart(lines[i])+Text.slaspSplit+getTextContent().getSpanEnd(lines[i]));
			if(lines.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"leadingMargin\""+Text.singlePropSplit+"{");
		LeadingMarginSpan[] margins = getTextContent().getSpans(0, getTextContent().length(), LeadingMarginSpan.class);
		for (int i=0; i < margins.length; i++) {
			// Bullets are a kind of leading margin but are stored separately
			if(margins[i] instanceof BulletSpan){continue;}
			// LeadingMarginSpan.Standard(int) uses the same margin for the first and later lines,
			// so one value is enough to restore it.
			json.append(margins[i].getLeadingMargin(false)+Text.lmaspSplit+getTextContent().getSpanStart(margins[i])+Text.lmaspSplit+getTextContent().getSpanEnd(margins[i]));
			if(margins.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"bullet\""+Text.singlePropSplit+"{");
		BulletSpan[] bullets = getTextContent().getSpans(0, getTextContent().length(), BulletSpan.class);
		for (int i=0; i < bullets.length; i++) {
			// Only offsets are written. setJson restores the fixed gap width of 20.
			json.append(getTextContent().getSpanStart(bullets[i])+Text.baspSplit+getTextContent().getSpanEnd(bullets[i]));
			if(bullets.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"url\""+Text.singlePropSplit+"{");
		URLSpan[] urls = getTextContent().getSpans(0, getTextContent().length(), URLSpan.class);
		for (int i=0; i < urls.length; i++) {
			// The URL is written raw, before its offsets.
			json.append(urls[i].getURL()+Text.uaspSplit+getTextContent().getSpanStart(urls[i])+Text.uaspSplit+getTextContent().getSpanEnd(urls[i]));
			if(urls.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"styleSize\""+Text.singlePropSplit+"{");
		AbsoluteSizeSpan[] sizes = getTextContent().getSpans(0, getTextContent().length(), AbsoluteSizeSpan.class);
		for (int i=0; i < sizes.length; i++) {
			// getSize returns the size that AbsoluteSizeSpan(int) takes on load.
			json.append(sizes[i].getSize()+Text.szaspSplit+getTextContent().getSpanStart(sizes[i])+Text.szaspSplit+getTextContent().getSpanEnd(sizes[i]));
			if(sizes.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"fColor\""+Text.singlePropSplit+"{");
		ForegroundColorSpan[] fcolors = getTextContent().getSpans(0, getTextContent().length(), ForegroundColorSpan.class);
		for (int i=0; i < fcolors.length; i++) {
			// The int's decimal form may be negative for colors with a high alpha.
			json.append(fcolors[i].getForegroundColor()+Text.fcaspSplit+getTextContent().getSpanStart(fcolors[i])+Text.fcaspSplit+getTextContent().getSpanEnd(fcolors[i]));
			if(fcolors.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		json.append("\"bColor\""+Text.singlePropSplit+"{");
		BackgroundColorSpan[] bcolors = getTextContent().getSpans(0, getTextContent().length(), BackgroundColorSpan.class);
		for (int i=0; i < bcolors.length; i++) {
			// Written the same way as the foreground colors.
			json.append(bcolors[i].getBackgroundColor()+Text.bcaspSplit+getTextContent().getSpanStart(bcolors[i])+Text.bcaspSplit+getTextContent().getSpanEnd(bcolors[i]));
			if(bcolors.length != i+1){json.append(Text.valSplit);}
		}
		json.append("}"+Text.tspSplit);
		
		// setJson has no branch for "tempid", so this repeated id is ignored when reading.
		json.append("\"tempid\""+Text.singlePropSplit+getId());
		// This closing brace is the last character that setJson removes before splitting.
		json.append("}");
		return json.toString();
	}
	

}
