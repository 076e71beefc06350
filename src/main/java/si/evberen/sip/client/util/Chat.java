/*
 * Turns plain chat text into a Spannable in which emoticon character sequences are overlaid with
 * image spans and links are made clickable, and inserts a single emoticon image into a compose
 * field. Both paths read the shared static emotionIcons table, which maps emoticon text to
 * drawable resource IDs, and both load drawables through the resources of
 * MainActivity.getActivity(). The table's insertion order is the matching priority: an earlier
 * entry claims its text first, and no later entry can match inside it.
 */
package si.evberen.sip.client.util;

import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.widget.EditText;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;

public class Chat {

	private static String TAG = Chat.class.getCanonicalName();

	private static Chat instance;

	/**
	 * LinkedHashMap iterates in put order, and replaceEmotionTextWithEmotionIcons claims text for
	 * earlier keys first, so a longer emoticon must be put before any shorter one it contains.
	 * Several spellings share one drawable.
	 */
	public static final LinkedHashMap<String, Integer> emotionIcons = new LinkedHashMap<String, Integer>();

	static {
		emotionIcons.put("8-}", R.drawable.upsidedownface);
		emotionIcons.put(":-B", R.drawable.nerdface);
		emotionIcons.put(":B", R.drawable.nerdface);
		emotionIcons.put(":-O", R.drawable.openmouthface);
		emotionIcons.put(":-o", R.drawable.openmouthface);
		emotionIcons.put(":,-(", R.drawable.cryingface);
		emotionIcons.put(":,(", R.drawable.cryingface);
		emotionIcons.put(":\"-(", R.drawable.cryingface);
		emotionIcons.put(":\"(", R.drawable.cryingface);
		emotionIcons.put(":,o(", R.drawable.cryingface);
		emotionIcons.put(":\"o(", R.drawable.cryingface);
		emotionIcons.put(":,O(", R.drawable.cryingface);
		emotionIcons.put(":\"O(", R.drawable.cryingface);
		emotionIcons.put(":-*", R.drawable.blowingkissface);
		emotionIcons.put(":*", R.drawable.blowingkissface);
		emotionIcons.put(">:D<", R.drawable.huggingface);
		emotionIcons.put("O:-)", R.drawable.smilinghaloface);
		emotionIcons.put("O:)", R.drawable.smilinghaloface);
		emotionIcons.put("o:-)", R.drawable.smilinghaloface);
		emotionIcons.put("o:)", R.drawable.smilinghaloface);
		emotionIcons.put(":oS", R.drawable.worriedface);
		// Put before ":-S", so ":-SS" becomes one zipper-mouth icon rather than a worried face
		// followed by a plain "S".
		emotionIcons.put(":-SS", R.drawable.zippermouthface);
		emotionIcons.put(":SS", R.drawable.zippermouthface);
		emotionIcons.put(":ss", R.drawable.zippermouthface);
		emotionIcons.put(":-ss", R.drawable.zippermouthface);
		emotionIcons.put(":-S", R.drawable.worriedface);
		emotionIcons.put(":S", R.drawable.worriedface);
		emotionIcons.put(":s", R.drawable.worriedface);
		emotionIcons.put(":-s", R.drawable.worriedface);
		emotionIcons.put("B-)", R.drawable.smilingsunglassesface);
		emotionIcons.put("(H)", R.drawable.smilingsunglassesface);
		emotionIcons.put("(h)", R.drawable.smilingsunglassesface);
		emotionIcons.put("Bo)", R.drawable.smilingsunglassesface);
		emotionIcons.put("BO)", R.drawable.smilingsunglassesface);
		emotionIcons.put(":-P", R.drawable.stuckouttongueface);
		emotionIcons.put(":P", R.drawable.stuckouttongueface);
		emotionIcons.put(":oP", R.drawable.stuckouttongueface);
		emotionIcons.put(":-p", R.drawable.stuckouttongueface);
		emotionIcons.put(":p", R.drawable.stuckouttongueface);
		emotionIcons.put(":op", R.drawable.stuckouttongueface);
		emotionIcons.put(":OP", R.drawable.stuckouttongueface);
		emotionIcons.put(":Op", R.drawable.stuckouttongueface);
		emotionIcons.put("|-O", R.drawable.sleepingface);
		emotionIcons.put("|O", R.drawable.sleepingface);
		emotionIcons.put("|-o", R.drawable.sleepingface);
		emotionIcons.put("|o", R.drawable.sleepingface);
		emotionIcons.put(":-(", R.drawable.slightlyfrowningface);
		emotionIcons.put(":(", R.drawable.slightlyfrowningface);
		emotionIcons.put(":\"-)", R.drawable.flushedface);
		emotionIcons.put(":\")", R.drawable.flushedface);
		emotionIcons.put(":\">", R.drawable.flushedface);
		emotionIcons.put(":-$", R.drawable.flushedface);
		emotionIcons.put(":$", R.drawable.flushedface);
		emotionIcons.put(";-)", R.drawable.winkingface);
		emotionIcons.put(";)", R.drawable.winkingface);
		emotionIcons.put(";o)", R.drawable.winkingface);
		emotionIcons.put(";O)", R.drawable.winkingface);
		emotionIcons.put("\\m/", R.drawable.hornssign);
		// Put well ahead of ":-)", so ":-))" becomes one tears-of-joy icon instead of a smiley
		// followed by a stray ")".
		emotionIcons.put(":-))", R.drawable.tearsofjoyface);
		emotionIcons.put(":))", R.drawable.tearsofjoyface);
		emotionIcons.put(":o))", R.drawable.tearsofjoyface);
		emotionIcons.put(":O))", R.drawable.tearsofjoyface);
		emotionIcons.put("8-)", R.drawable.rollingeyesface);
		emotionIcons.put("8o)", R.drawable.rollingeyesface);
		emotionIcons.put("8O)", R.drawable.rollingeyesface);
		emotionIcons.put(":-h", R.drawable.wavinghand);
		emotionIcons.put("/:-)", R.drawable.smirkingface);
		emotionIcons.put("/:)", R.drawable.smirkingface);
		emotionIcons.put("/:o)", R.drawable.smirkingface);
		emotionIcons.put("/:O)", R.drawable.smirkingface);
		emotionIcons.put(":-|", R.drawable.neutralface);
		emotionIcons.put(":|", R.drawable.neutralface);
		emotionIcons.put(":o|", R.drawable.neutralface);
		emotionIcons.put(":O|", R.drawable.neutralface);
		emotionIcons.put(":-@", R.drawable.angryface);
		emotionIcons.put(":@", R.drawable.angryface);
		emotionIcons.put("X-(", R.drawable.angryface);
		emotionIcons.put("X(", R.drawable.angryface);
		emotionIcons.put("x-(", R.drawable.angryface);
		emotionIcons.put("x(", R.drawable.angryface);
		emotionIcons.put("xo(", R.drawable.angryface);
		emotionIcons.put("XO(", R.drawable.angryface);
		emotionIcons.put(":-&", R.drawable.thermometerface);
		emotionIcons.put(":&", R.drawable.thermometerface);
		emotionIcons.put(";o&", R.drawable.thermometerface);
		emotionIcons.put(":O&", R.drawable.thermometerface);
		emotionIcons.put(":-D", R.drawable.grinningface);
		emotionIcons.put(":D", R.drawable.grinningface);
		emotionIcons.put(":oD", R.drawable.grinningface);
		emotionIcons.put(":-d", R.drawable.grinningface);
		emotionIcons.put(":d", R.drawable.grinningface);
		emotionIcons.put(":od", R.drawable.grinningface);
		emotionIcons.put(":Od", R.drawable.grinningface);
		emotionIcons.put(":OD", R.drawable.grinningface);
		emotionIcons.put(":-/", R.drawable.confusedface);
		emotionIcons.put(":-\\", R.drawable.confusedface);
		emotionIcons.put(":-?", R.drawable.thinkingface);
		emotionIcons.put(":?", R.drawable.thinkingface);
		emotionIcons.put("=D>", R.drawable.clappinghands);
		emotionIcons.put(">:-)", R.drawable.smilinghornsface);
		emotionIcons.put(">:)", R.drawable.smilinghornsface);
		emotionIcons.put(">:o)", R.drawable.smilinghornsface);
		emotionIcons.put(">:O)", R.drawable.smilinghornsface);
		emotionIcons.put("<:o)", R.drawable.partypopper);
		emotionIcons.put("(u)", R.drawable.brokenheart);
		emotionIcons.put("(U)", R.drawable.brokenheart);
		emotionIcons.put("\\Z/", R.drawable.brokenheart);
		emotionIcons.put("(pi)", R.drawable.pizza);
		emotionIcons.put("(PI)", R.drawable.pizza);
		emotionIcons.put("<(')", R.drawable.penguin); 
		emotionIcons.put("(t)", R.drawable.telephone);
		emotionIcons.put("(T)", R.drawable.telephone);
		emotionIcons.put("@):-", R.drawable.rose);
		emotionIcons.put("(L)", R.drawable.redheart);
		emotionIcons.put("<3", R.drawable.redheart);
		emotionIcons.put("(~)", R.drawable.filmframes);
		emotionIcons.put("-8", R.drawable.musicalnote);
		emotionIcons.put("(pl)", R.drawable.plane);
		emotionIcons.put("(PL)", R.drawable.plane);
		emotionIcons.put("~o)", R.drawable.coffee);
		emotionIcons.put("(#))", R.drawable.sun);
		emotionIcons.put("(bah)", R.drawable.sheep);
		emotionIcons.put("(BAH)", R.drawable.sheep);
		emotionIcons.put("(*)", R.drawable.star);
		emotionIcons.put("(g)", R.drawable.wrappedgift);
		emotionIcons.put("(G)", R.drawable.wrappedgift);
		emotionIcons.put("(b)", R.drawable.beer);
		emotionIcons.put("(B)", R.drawable.beer);
		emotionIcons.put("(st)", R.drawable.cloudraining);
		emotionIcons.put("(ST)", R.drawable.cloudraining);
		emotionIcons.put("(o)", R.drawable.alarmclock);
		emotionIcons.put("(O)", R.drawable.alarmclock);
		emotionIcons.put("(mo)", R.drawable.moneybag);
		emotionIcons.put("(MO)", R.drawable.moneybag);
		emotionIcons.put("(^)", R.drawable.birthdaycake);
		emotionIcons.put("(um)", R.drawable.umbrella);
		emotionIcons.put("(UM)", R.drawable.umbrella);
		emotionIcons.put("*-:-)", R.drawable.lightbulb);
		emotionIcons.put("*-:)", R.drawable.lightbulb);
		emotionIcons.put(":8)", R.drawable.pigface);
		emotionIcons.put(")-|", R.drawable.cocktail);

		// short forms last, so the longer ones containing them are matched first
		emotionIcons.put(":o", R.drawable.openmouthface);
		emotionIcons.put(":O", R.drawable.openmouthface);

		emotionIcons.put("B)", R.drawable.smilingsunglassesface);
		emotionIcons.put(":-)", R.drawable.slightlysmillingface);
		emotionIcons.put(":)", R.drawable.slightlysmillingface);
		emotionIcons.put("8)", R.drawable.rollingeyesface);
	}

	private Chat() { }

	/**
	 * Creates the single instance on the first call; later calls return the same object.
	 */
	public static Chat getInstance() {
		if (instance == null) {
			instance = new Chat();
		}
		return instance;
	}

	/**
	 * Lays ImageSpans over each emoticon found in the message and adds link spans; the underlying
	 * characters are left unchanged.
	 */
	public Spannable replaceEmotionTextWithEmotionIcons(String message) {
		SpannableStringBuilder span = new SpannableStringBuilder(message);
		// Scratch copy used only for searching; matches are blanked here, never in span, and since
		// blanking replaces characters one for one, indices in sb stay aligned with span.
		StringBuffer sb = new StringBuffer(message);
		Map.Entry<String, Integer> entry;
		int start = 0;
		int end = 0;
		Iterator<Map.Entry<String, Integer>> it = emotionIcons.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();
			String key = entry.getKey();
			// A key ":3(" is searched for as ":'(" in the message; both are three characters long,
			// so the end computed from key's length is the same either way.
			if (key.equals(":3(")) {
				key = ":'(";
			}
			start = sb.indexOf(key);
			if (key.equals(":'(")) {
				key = ":3(";
			}
			while (start >= 0) {
				// end is exclusive: for ":)" found at start 4, end is 6, so characters 4 and 5 get
				// the span.
				end = start + key.length();				
				// blank out the match so shorter emoticons can't match inside it
				for(int i=start; i<end; i++) {
					// Spaces work as filler because no key in the table contains a space, so a
					// blanked run can never become part of a later match.
					sb.setCharAt(i, ' ');
				}
				Drawable drawable = ResourcesCompat.getDrawable(MainActivity.getActivity().getResources(), entry.getValue(), null);
				if (drawable != null) {
					// A Drawable's bounds start empty, so without this step the icon would draw at
					// zero size; intrinsic bounds draw it at its natural dimensions.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				// EXCLUSIVE_EXCLUSIVE keeps text inserted right before or after the emoticon out
				// of the image span.
				span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Resumes after this match, so overlapping occurrences are skipped; the loop ends
				// when indexOf returns -1.
				start = sb.indexOf(key, end);
			}
		}
		// Adds web, email, phone and map link spans over the original text.
		Linkify.addLinks(span, Linkify.ALL);
		return span;
	}

	/**
	 * Html.fromHtml calls this for each img tag with its src value; source must be a key of
	 * emotionIcons, since get returns null for any other string and unboxing null to int throws
	 * NullPointerException.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
	    public Drawable getDrawable(String source) {
			Drawable drawable = ResourcesCompat.getDrawable(MainActivity.getActivity().getResources(), emotionIcons.get(source), null);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
	    }
	};

	/**
	 * Html.fromHtml turns the img tag into an object replacement character carrying an ImageSpan,
	 * so the field gains one character drawn as the icon at the selection start, not the emoticon
	 * text.
	 */
	public void insertEmoji(EditText mEtCompose, String emoji) {
		final Spanned spannedString;
		// An apostrophe would close the single-quoted src attribute early, so it is swapped for
		// "3" before the tag is built; the image getter then receives the swapped text.
		String emotionString = emoji.replace("'", "3");

		spannedString = Html.fromHtml("<img src='" + emotionString + "'/>", imageGetter, null);
		int cursorPosition = mEtCompose.getSelectionStart();
		mEtCompose.getText().insert(cursorPosition, spannedString);
	}
}
