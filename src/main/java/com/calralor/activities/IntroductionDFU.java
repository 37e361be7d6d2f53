/*
 * Shows a fixed series of introduction images as swipeable pages with a row of dots, and closes
 * when the user taps done or back. init copies the drawable ids into a list, hands that list to
 * the inner pager adapter, and then binds the dot indicator to the same pager. The adapter
 * inflates one page layout per position and removes it again when the pager discards it. It saves
 * no state, so after recreation the pages are rebuilt from the id list.
 */
package com.calralor.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calralor.R;

import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

public class IntroductionDFU extends AppCompatActivity implements View.OnClickListener {
    /**
     * Drawable ids shown in order, one per page. The page count equals this array's length, so
     * adding an id adds a page.
     */
    private static final Integer[] IMAGES = {
            R.drawable.dfu_introduction_1,
            R.drawable.dfu_introduction_2,
            R.drawable.dfu_introduction_3
    };
    private static int currentPage = 0;
    private static int NUM_PAGES = 0;
    private ViewPager mPager;
    private TextView idTvDone;
    private ImageView img_back;
    private TextView txt_title;
    private ArrayList<Integer> ImagesArray = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction_dfu);
        init();
    }

    private void init() {
        // init runs once per onCreate and the list is an instance field, so each activity instance
        // fills it exactly once.
        ImagesArray.addAll(Arrays.asList(IMAGES));
        img_back = findViewById(R.id.img_back);
        txt_title = findViewById(R.id.txt_title);
        idTvDone = findViewById(R.id.idTvDone);
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(getActivity(), ImagesArray));
        CircleIndicator indicator = findViewById(R.id.indicator);
        // The indicator is attached only after setAdapter, so the pager it links to already holds
        // its pages.
        indicator.setViewPager(mPager);
        txt_title.setText(getString(R.string.title_introduction_dfu));
        img_back.setOnClickListener(this);
        idTvDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Done and back both just close the screen, and no result is set for the caller.
        if (id == R.id.idTvDone || id == R.id.img_back) {
            finish();
        }
    }

    public Activity getActivity() {
        return this;
    }

    public class SlidingImage_Adapter extends PagerAdapter {


        private ArrayList<Integer> IMAGES;
        private LayoutInflater inflater;
        private Context context;

        public SlidingImage_Adapter(Context context, ArrayList<Integer> IMAGES) {
            this.context = context;
            this.IMAGES = IMAGES;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return IMAGES.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // attachToRoot is false, so the page is not added yet; it is added explicitly below.
            View imageLayout = inflater.inflate(R.layout.sliding_image_introduction_dfu, view, false);

            assert imageLayout != null;
            final ImageView imageView = imageLayout.findViewById(R.id.image);


            imageView.setImageResource(IMAGES.get(position));


            // The returned root view is the page's key, and destroyItem removes this same view
            // from the container.
            view.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view matches only the object that instantiateItem returned for it, which is the
            // view itself.
            return view.equals(object);
        }

        /**
         * Nothing is saved or restored here; the pager rebuilds its pages from the id list.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
