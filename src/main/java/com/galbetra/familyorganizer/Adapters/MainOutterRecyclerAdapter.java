package com.galbetra.familyorganizer.Adapters;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbetra.familyorganizer.Activities.MainActivity;
import com.galbetra.familyorganizer.Model2.BackgroundPhoto;
import com.galbetra.familyorganizer.Model2.BackgroundPhotoData;
import com.galbetra.familyorganizer.Models.AppGlideModel;
import com.galbetra.familyorganizer.Models.MainDayModel;
import com.galbetra.familyorganizer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per day on Main: the day's background photo behind a vertical list of the day's items.
 * Pulling a page down while its list is at the top reports the pull to the MainPresenter, which
 * opens search once the pull is long enough.
 */
public class MainOutterRecyclerAdapter extends RecyclerView.Adapter<MainOutterRecyclerAdapter.ViewHolder> {

    private final MainActivity mainActivity;

    /**
     * Callers clear and refill this list in place, so it is replaced only through
     * setMMainDayModelList.
     */
    public ArrayList<MainDayModel> mMainDayModelList = new ArrayList<>();

    public MainOutterRecyclerAdapter(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public ArrayList<MainDayModel> getMMainDayModelList() {
        return mMainDayModelList;
    }

    public void setMMainDayModelList(List<MainDayModel> mainDayModelList) {
        this.mMainDayModelList = new ArrayList<>(mainDayModelList);
    }

    /**
     * Width and height of a page's background image, or null until a page has been laid out.
     */
    public int[] getBackgroundImageSize() {
        View page = findLaidOutPage();
        if (page == null) {
            return null;
        }
        View imageView = page.findViewById(R.id.parallax_image_view);
        return new int[]{imageView.getWidth(), imageView.getHeight()};
    }

    /**
     * The blurred photo is shown behind Main's header, so it is as wide as a page and as high as
     * the header. Null until both have been laid out.
     */
    public int[] getBlurredHeaderImageSize() {
        View page = findLaidOutPage();
        View header = mainActivity.findViewById(R.id.header_layout);
        if (page == null || header == null || header.getHeight() == 0) {
            return null;
        }
        return new int[]{page.getWidth(), header.getHeight()};
    }

    private View findLaidOutPage() {
        RecyclerView.ViewHolder holder = mainActivity.findCurrentOutterViewHolder();
        if (holder == null || holder.itemView.getWidth() == 0) {
            return null;
        }
        return holder.itemView;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_day_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MainDayModel mainDayModel = mMainDayModelList.get(position);

        // The inner list is the day model's own list, so items removed through the inner adapter
        // are removed from the day as well.
        holder.mainInnerRecyclerAdapter.setDataModelList(mainDayModel.getDataModelItemList());
        holder.mainInnerRecyclerAdapter.notifyDataSetChanged();
        holder.nestedScroll.scrollTo(0, 0);

        bindBackgroundPhoto(holder, mainDayModel.getBackgroundPhoto());

        // Once the new items are laid out, the presenter expands a sticky that is waiting to open.
        holder.recyclerView.post(() -> mainActivity.getMainPresenter().notifyPresenterOfInnerRecyclerViewPost(holder));
    }

    private void bindBackgroundPhoto(ViewHolder holder, BackgroundPhoto backgroundPhoto) {
        // A stock photo is loaded from its URI, otherwise from the photo data's full image; the
        // same choice MainPresenter makes when preloading. A photo with neither shows the bitmap
        // that DateDataGenerator.setupBackgroundPhotos loaded into it.
        Uri stockPhotoUri = backgroundPhoto.getStockPhotoUri();
        if (stockPhotoUri != null) {
            mainActivity.performGlideURILoad(stockPhotoUri, holder.parallaxImageView);
        } else {
            BackgroundPhotoData backgroundPhotoData = backgroundPhoto.getBackgroundPhotoData();
            if (backgroundPhotoData != null) {
                mainActivity.performGlideLoad(new AppGlideModel(backgroundPhotoData._id, "imageData"), holder.parallaxImageView);
            } else {
                holder.parallaxImageView.setImageBitmap(backgroundPhoto.getDrawable());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mMainDayModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView parallaxImageView;
        public final NestedScrollView nestedScroll;
        public final RecyclerView recyclerView;
        public final MainInnerRecyclerAdapter mainInnerRecyclerAdapter;

        private float pullDownStartY = -1f;
        private boolean isPullingDown = false;

        @SuppressLint("ClickableViewAccessibility")
        public ViewHolder(View itemView) {
            super(itemView);
            parallaxImageView = itemView.findViewById(R.id.parallax_image_view);
            nestedScroll = itemView.findViewById(R.id.mainDayNestedScrollView);
            recyclerView = itemView.findViewById(R.id.mainDayInnerRecyclerView);

            mainInnerRecyclerAdapter = new MainInnerRecyclerAdapter(mainActivity);
            mainInnerRecyclerAdapter.setCurrentOutterViewHolder(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
            recyclerView.setAdapter(mainInnerRecyclerAdapter);

            // Returning false leaves every event to the scroll view, so the list scrolls as usual;
            // the pull is only observed.
            nestedScroll.setOnTouchListener((v, event) -> {
                onPageTouch(event);
                return false;
            });
        }

        private void onPageTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullDownStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A pull counts only while the list cannot scroll further up.
                    if (pullDownStartY < 0 || nestedScroll.canScrollVertically(-1)) {
                        pullDownStartY = event.getRawY();
                        break;
                    }
                    float pixelOfScroll = event.getRawY() - pullDownStartY;
                    if (pixelOfScroll > 0) {
                        isPullingDown = true;
                        float maxPullDownPixels = mainActivity.getMainPresenter().getMaxPullDownPixels();
                        float percentOfPullDown = Math.min(pixelOfScroll / maxPullDownPixels, 1f);
                        mainActivity.getMainPresenter().notifyPresenterOfPullDownChange(percentOfPullDown, pixelOfScroll);
                    } else if (isPullingDown) {
                        isPullingDown = false;
                        mainActivity.getMainPresenter().notifyPresenterOfPullDownStop();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isPullingDown) {
                        mainActivity.getMainPresenter().notifyPresenterOfPullDownStop();
                    }
                    isPullingDown = false;
                    pullDownStartY = -1f;
                    break;
            }
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public MainInnerRecyclerAdapter getMainInnerRecyclerAdapter() {
            return mainInnerRecyclerAdapter;
        }
    }
}
