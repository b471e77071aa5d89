/*
 * Binds one profile row for a contact detail: an address, an e-mail, a phone number, or the
 * contact's big-status checkbox. Taps on the row's parts launch other apps through intents. onBind
 * sets the two texts, then switches on the item's kind to choose which icons, divider and checkbox
 * show and what each tap does. Each activity launch inside a listener is wrapped in try/catch, so
 * a failed launch shows a toast instead of crashing. The big-status row writes its choice back
 * through Contact.saveContact on every tap.
 */
package com.cyvalor.screencaller.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ContactInfoItem;

/**
 * Holder for inforatmions in contact
 */
public class ContactInfoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Context passed in by the adapter. It is used to start activities, show toasts and build
     * Contact objects.
     */
    private final Context context;
    private final TextView upText;
    private final TextView downText;
    private final ImageView iconOne;
    private final ImageView iconTwo;
    private final RelativeLayout divider;
    /**
     * A checkbox shown only on the big-status row and hidden in the other shown cases.
     */
    private final CheckBox bigStatus;

    /**
     * Looks up every child view once, so each later bind only changes their state.
     */
    public ContactInfoViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        upText = (TextView)itemView.findViewById(R.id.contactprofile_uptext);
        downText = (TextView)itemView.findViewById(R.id.contactprofile_downtext);
        iconOne = (ImageView)itemView.findViewById(R.id.contactprofile_icon_one);
        iconTwo = (ImageView)itemView.findViewById(R.id.contactprofile_icon_two);
        divider = (RelativeLayout)itemView.findViewById(R.id.contactprofile_divider);
        bigStatus = (CheckBox) itemView.findViewById(R.id.contactprofile_big_status);
    }

    /**
     * On item bind manages performing operations on it
     * @param item to bind
     */
    public void onBind(final ContactInfoItem item) {
        // The texts are set only when both are non-null. Otherwise the row keeps the texts of the
        // item it showed before being recycled.
        if(item.upText != null && item.downText != null) {
            upText.setText(item.upText);
            downText.setText(item.downText);
        }
        // Each case sets the visibility of every view it uses, because recycled rows carry over
        // state from their earlier item. The lower text and the row's tap, which only the
        // big-status row hides and uses, are reset here first.
        downText.setVisibility(View.VISIBLE);
        itemView.setOnClickListener(null);
        switch (item.infoItemEnum) {
            // Address rows show two icons: the first searches a maps app, the second starts
            // navigation.
            case Address:
                bigStatus.setVisibility(View.GONE);
                iconOne.setVisibility(View.VISIBLE);
                iconOne.setImageResource(R.drawable.ic_maps);
                iconOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With "0,0" and a q query, the geo URI asks a maps app to search for the
                        // text. For example, upText "Main St 5" and downText "Springfield" give
                        // geo:0,0?q=Main St 5 Springfield.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + item.upText + " " + item.downText));
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.maps_unsuccessfull, Toast.LENGTH_LONG)
                                    .show();
                            e.printStackTrace();
                        }
                    }
                });
                // Tapping the address text does the same as tapping the maps icon.
                upText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconOne.performClick();
                    }
                });
                divider.setVisibility(View.VISIBLE);
                iconTwo.setVisibility(View.VISIBLE);
                iconTwo.setImageResource(R.drawable.ic_navigation);
                iconTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Spaces become plus signs. "Main St" and "Springfield" give
                        // google.navigation:q=Main+St+Springfield.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("google.navigation:q="
                                        + item.upText.replace(" ", "+") + "+"
                                        + item.downText.replace(" ", "+")));
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.navigation_unsuccessfull,
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // E-mail rows show only the second icon, with no divider.
            case Email:
                bigStatus.setVisibility(View.GONE);
                iconOne.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                iconTwo.setVisibility(View.VISIBLE);
                iconTwo.setImageResource(R.drawable.ic_email);
                iconTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        // EXTRA_EMAIL takes an array of recipients, so the single address goes
                        // into a one-element array.
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{item.upText});
                        try {
                            // createChooser with an empty title lets the user pick the mail app
                            // each time, rather than using a default.
                            context.startActivity(
                                    Intent.createChooser(intent, ""));
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.email_unsuccessfull,
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                upText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconTwo.performClick();
                    }
                });
                break;
            // Number rows show a call icon first and an SMS icon second, split by the divider.
            case Number:
                iconTwo.setVisibility(View.VISIBLE);
                iconTwo.setImageResource(R.drawable.ic_sms);
                iconTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        // An sms: URI with ACTION_SENDTO opens a messaging app addressed to the
                        // number.
                        sendIntent.setData(Uri.parse("sms:" + item.upText));
                        try {
                            context.startActivity(sendIntent);
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.sms_unsuccessfull,
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                // Tapping the number text places a call through the call icon, not the SMS icon.
                upText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { iconOne.performClick();}
                });
                iconOne.setVisibility(View.VISIBLE);
                iconOne.setImageResource(R.drawable.ic_call);
                iconOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_CALL dials at once with no dialer confirmation. It needs the
                            // call permission; a refusal throws SecurityException, which the catch
                            // turns into a short toast.
                            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.upText));
                            context.startActivity(dialIntent);
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.call_unsuccessfull, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                bigStatus.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                break;
            // downText is made invisible here, and shown again above for the other items. The
            // text's tap of a reused number, e-mail or address row is dropped, so a tap on the
            // text reaches the row.
            case BigStatus:
                // Both steps are needed. setOnClickListener(null) alone leaves the view clickable,
                // so it would still take taps meant for the row.
                upText.setOnClickListener(null);
                upText.setClickable(false);
                iconOne.setVisibility(View.GONE);
                divider.setVisibility(View.INVISIBLE);
                iconTwo.setVisibility(View.INVISIBLE);
                downText.setVisibility(View.INVISIBLE);
                // This fixed label replaces whatever upText was set from the item above.
                upText.setText(R.string.contactprofile_big_status);
                bigStatus.setVisibility(View.VISIBLE);
                // The checkbox starts from the item's stored canDisplay.
                bigStatus.setChecked(item.canDisplay);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new Contact is built from item.contactId on every tap, changed, then
                        // saved.
                        Contact contact = new Contact(context, item.contactId);
                        // The box is read before it is flipped. A checked box stores "1" and
                        // becomes unchecked; an unchecked box stores "0" and becomes checked.
                        // item.canDisplay itself is not changed here.
                        if (bigStatus.isChecked()){
                            contact.setCanDisplay("1");
                            bigStatus.setChecked(false);
                        }
                        else {
                            contact.setCanDisplay("0");
                            bigStatus.setChecked(true);
                        }
                        contact.saveContact(context);
                    }
                });
                break;
            // Other kinds leave the icons, divider and checkbox as the previous item set them.
            // Only downText and the row tap are reset above.
            default:
                break;
        }

    }
}
