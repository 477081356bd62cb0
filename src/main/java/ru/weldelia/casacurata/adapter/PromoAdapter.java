/*
 * Supplies the rows of a promotion list. Each row shows the promo's title in Russian or Romanian,
 * chosen by the current preference locale, along with its price, its date and a thumbnail loaded
 * by Universal Image Loader. Row views are reused through convertView.
 */
package ru.weldelia.casacurata.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.data.model.Promo;
import ru.weldelia.casacurata.helper.LocaleHelper;

//Поставщик данных для списка акций
public class PromoAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * The list is kept by reference, not copied, and must be non-null because getCount calls size
     * on it.
     */
    public ArrayList<Promo> data = null;

    public PromoAdapter(Context context, ArrayList<Promo> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell promos apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Promo promo = data.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A layout is inflated only when no recycled view is passed in. A reused row has its
        // title, price, date and image overwritten below, so no old content is left.
        if (convertView == null)  {
            convertView = inflater.inflate(R.layout.list_item_promo, null);
        }

        String txt = promo.name_ru;
        // Only the code "RO" selects name_ro, and any other locale falls back to name_ru.
        if (  LocaleHelper.getCurrentPreferenceLocaleCode().toUpperCase().equals("RO"))
            txt = promo.name_ro;

        ((TextView)convertView.findViewById(R.id.promoTitle)).setText(txt);
        ((TextView)convertView.findViewById(R.id.promoPrice)).setText(promo.getPrice());
        ((TextView)convertView.findViewById(R.id.promoDate)).setText(promo.getDate());

        // Every "https" in the image URL is replaced with "http" before the image is loaded into
        // the row's thumbnail.
        ImageLoader.getInstance().displayImage(promo.getImage().replace("https","http"), ((ImageView)convertView.findViewById(R.id.promoTumbnail)));

        return convertView;
    }






}
