package app.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.service.secretary.CardS10;

/**
 * This class receives the territory counts returned in the broadcast result.
 */
public class TerritoryCountReceiver extends BroadcastReceiver {
	public final CardS10 card;

	public TerritoryCountReceiver(CardS10 card) {
		this.card = card;
	}

	/**
	 * Reads the territory counts from the result extras and shows them.
	 *
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Without report data there is nothing to store the counts in, so the broadcast is
		// ignored.
		if (card.reportData == null) {
			return;
		}
		// check queued result
		final Bundle extras = getResultExtras(true);
		// Each count is stored and shown only when its key is present and its view exists.
		// Otherwise reportData keeps its old value.
		if (extras.containsKey("S10_TERRITORIES_TOTAL")
				&& card.territoriesTotalText != null) {
			// get return value: territories total
			card.reportData.territoriesTotal = extras.getInt("S10_TERRITORIES_TOTAL");
			card.territoriesTotalText.setVisibility(View.VISIBLE);
			card.territoriesTotalText.setText(AccumulatorCardView.formatIntLabel(card.context, 2131624440,
					card.reportData.territoriesTotal));
		}

		// get return value: territories not worked
		if (extras.containsKey("S10_TERRITORIES_NOTWORKED")
				&& card.territoriesNotWorkedText != null) {
			card.reportData.territoriesNotWorked = extras.getInt("S10_TERRITORIES_NOTWORKED");
			card.territoriesNotWorkedText.setVisibility(View.VISIBLE);
			card.territoriesNotWorkedText
					.setText(AccumulatorCardView.formatIntLabel(card.context, 2131624439,
							card.reportData.territoriesNotWorked));
		}
	}
}
