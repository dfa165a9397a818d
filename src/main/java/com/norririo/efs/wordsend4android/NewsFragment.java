/*
 * Builds a news screen with a horizontal strip of channel tabs above a ViewPager that holds one
 * list page per channel. onCreate measures the screen and reads the list base URL from options
 * storage. onCreateView inflates the layout, and initVIew binds the views and calls setChangeView.
 * setChangeView loads the channels, which are built-in defaults unless a stored value replaces
 * them, and creates one tab TextView and one NewsListFragment per channel; each page URL is the
 * base URL plus the channel id. Tab clicks move the pager, page changes call selectTab to scroll
 * and underline the chosen tab, and columnSelectIndex keeps the selection across rebuilds.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    /**
     * Key under which newInstance stores its text argument in the fragment's arguments bundle.
     */
    public static final String TYPE = "type";
    private Activity mActivity;
    private View parentView;
    /**
     * Base list URL; a channel id is appended per page, and onCreate replaces it when the stored
     * option is non-empty.
     */
    private String mNewsListUrl="http://news.example:8088/?newslist=";
    private LinearLayout mRadioGroup_content;
    private ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private ViewPager viewPager;
    /**
     * Pixel width given to every tab; it is set in onCreate before any tab is built.
     */
    private int mItemWidth = 0;
    private List<String> titles =new ArrayList<>();
    private List<Fragment> fragments=new ArrayList<>();
    private int mScreenWidth = 0;
    /**
     * Index of the selected, underlined tab: setChangeView reads it, selectTab writes it and
     * refreshNewsFragment resets it to 0.
     */
    private int columnSelectIndex = 0;
    LinearLayout ll_more_columns;
    public  ImageView shade_left;
    public  ImageView shade_right;
    RelativeLayout rl_column;
    /**
     * Channels in tab order; index i matches tab view id i, pager page i, and entry i of fragments
     * and titles.
     */
    private  ArrayList<ChannelItem> userChannelList=new ArrayList<ChannelItem>();

    /**
     * The activity argument is not used here; only the text goes into the arguments bundle.
     */
    public static NewsFragment newInstance(AppCompatActivity ac, String text)
    {
        NewsFragment fragment = new NewsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE,text);
        fragment.setArguments(bundle);
        return fragment;
    }

    public NewsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getMyActivity returns the stored activity here.
        mScreenWidth = DataTools.getWindowsWidth(getMyActivity());
        // Example: a 1080-pixel-wide screen gives tabs 216 pixels wide.
        mItemWidth = (int)( mScreenWidth / 5.0);// 一个Item宽度为屏幕的1/5

        // An empty stored value keeps the default base URL.
        String strURL = WordsTool.GetFromOptionsDB(getMyActivity(),"newslist_url");
        if (strURL.length()>0) mNewsListUrl = strURL;

        String msg = "NewsFragment onCreate:" + mScreenWidth ;
        Log.d("测试代码",msg);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String msg = "NewsFragment onCreateView" ;
        Log.d("测试代码",msg);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_news, container, false);
        // Must follow the inflate, since every view lookup in initVIew searches parentView.
        initVIew();
        return parentView;
    }

    /**
     * Rebuilds the tabs and pages from scratch, clearing old tab views and lists first so repeated
     * calls do not duplicate entries.
     */
    private void setChangeView() {
        initColumnData();
        mRadioGroup_content.removeAllViews();
        int count = userChannelList.size();
        // Hands the strip's geometry and its shade and more-columns views to the scroll view
        // before the tabs are added.
        mColumnHorizontalScrollView.setParam(getMyActivity(), mScreenWidth, mRadioGroup_content, shade_left,shade_right, ll_more_columns, rl_column);
        for (int i = 0; i< count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth , LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin= 5;
            params.rightMargin  = 5;
            TextView columnTextView = new TextView(getMyActivity());
            columnTextView.setTextAppearance(getMyActivity(), R.style.AppTheme_AppBarOverlay);
            columnTextView.setBackgroundResource(R.drawable.radio_buttong_bg);
            columnTextView.setGravity(Gravity.CENTER);
            columnTextView.setPadding(1, 1, 1, 1);
            // The tab's id equals its channel index.
            columnTextView.setId(i);
            columnTextView.setText(userChannelList.get(i).getName());
            columnTextView.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
            // Only the tab at columnSelectIndex starts selected, with its name underlined through
            // HTML.
            if(columnSelectIndex == i){
                columnTextView.setSelected(true);
                columnTextView.setText(Html.fromHtml("<u>"+userChannelList.get(i).getName()+"</u>"));
            }
            columnTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finds the clicked view by identity and uses its child index as the page
                    // number; when this changes the page, onPageSelected then calls selectTab.
                    for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                        View child = mRadioGroup_content.getChildAt(i);
                        if (child != v)
                            child.setSelected(false);
                        else{
                            child.setSelected(true);
                            viewPager.setCurrentItem(i);
                        }
                    }
                }
            });
            // Inserting at index i keeps the child order equal to the channel order.
            mRadioGroup_content.addView(columnTextView, i ,params);
        }
        fragments.clear();
        titles.clear();
        for (int i = 0; i< count; i++){
            String str = userChannelList.get(i).getName();
            // Example: a channel id of "/biz" gives a page URL of the base URL followed by "/biz".
            String url = mNewsListUrl + userChannelList.get(i).getId();
            fragments.add(NewsListFragment.newInstance((AppCompatActivity) getMyActivity(),str,url,i));
            titles.add(str);
        }

        // The child fragment manager is used because the pages are nested inside this fragment.
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getChildFragmentManager(), fragments,titles);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageListener);
    }

    /**
     * Fills userChannelList with six built-in channels, then replaces them with the stored channel
     * field when the options query opens.
     */
    private void initColumnData() {
        userChannelList.clear();
        userChannelList.add(new ChannelItem("/news", "Favorite", 1, 1));
        userChannelList.add(new ChannelItem("/biz", "Business", 2, 1));
        userChannelList.add(new ChannelItem("/news/metro", "Shanghai", 3, 1));
        userChannelList.add(new ChannelItem("/news/nation", "China", 4, 1));
        userChannelList.add(new ChannelItem("/news/world", "World", 5, 1));
        userChannelList.add(new ChannelItem("/sport", "Sport", 6, 1));

        WordsTool tool = new WordsTool();
        String strSQL = String.format("select * from [options] where [keyname]='server_UserChannel'");
        // With no activity, or if the query does not open, the built-in channels stay.
        if (getMyActivity()!=null && tool.OpenDB(getMyActivity(),"options.db",strSQL))
        {
            // Once the query opens the defaults are dropped, so an empty stored field leaves no
            // channels and no tabs.
            userChannelList.clear();
            String strChannel = tool.GetField(2);
            if (strChannel.length() > 0)
            {
                // Entries are separated by "|", and each entry's first two comma-separated parts
                // fill the same slots as the built-in id and name. Example:
                // "/news,Favorite|/biz,Business" gives two channels at positions 1 and 2.
                String[] aa = strChannel.split("\\|");
                for (int i=0;i<aa.length;i++)
                {
                    String[] bb = aa[i].split(",");
                    userChannelList.add(new ChannelItem(bb[0],bb[1],i+1,1));
                }
            }
        }
        // CloseDB runs whether or not the query opened.
        tool.CloseDB();
    }

    private void initVIew() {
        viewPager = (ViewPager) parentView.findViewById(R.id.viewpager);
        mRadioGroup_content = (LinearLayout) parentView.findViewById(R.id.mRadioGroup_content);
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) parentView.findViewById(R.id.mColumnHorizontalScrollView);
        ll_more_columns = (LinearLayout) parentView.findViewById(R.id.ll_more_columns);
        rl_column = (RelativeLayout)parentView.findViewById(R.id.rl_column);
        shade_left = (ImageView) parentView.findViewById(R.id.shade_left);
        shade_right = (ImageView)parentView.findViewById(R.id.shade_right);

        // Runs only after every field above is bound, because setChangeView uses all of them.
        setChangeView();

        ImageView image =(ImageView)parentView.findViewById(R.id.button_more_columns);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("测试代码","onAddmoreClick");
                Intent intent_channel = new Intent(getMyActivity().getApplicationContext(), ChannelActivity.class);
                // Opens the channel screen with request code 1, then sets a slide transition for
                // the switch.
                startActivityForResult(intent_channel, 1);
                getMyActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }


    public ViewPager.OnPageChangeListener pageListener= new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            String msg="onPageSelected"+position;
            Log.d("测试代码",msg);

            // Called for swipes as well as tab clicks, so the strip stays in step with the pager.
            viewPager.setCurrentItem(position);
            selectTab(position);
        }

    };


    /**
     * 选择的Column里面的Tab
     * */
    private void selectTab(int tab_postion) {
        Log.d("测试代码","selectTab"+tab_postion);
        columnSelectIndex = tab_postion;
        for (int i = 0; i < mRadioGroup_content.getChildCount();i++) {

            // The scroll target centres the chosen tab: its left edge plus half its width, minus
            // half the screen. Example: left 648 and width 216 on a 1080 screen gives 648 + 108 -
            // 540 = 216.
            View checkView =  mRadioGroup_content.getChildAt(tab_postion);
            int k = checkView.getMeasuredWidth();
            int l = checkView.getLeft();
            int i2 = l + k / 2 - mScreenWidth / 2;
            mColumnHorizontalScrollView.smoothScrollTo(i2, 0);
        }
        //判断是否选中
        for (int j = 0; j <  mRadioGroup_content.getChildCount(); j++) {
            View checkView =  mRadioGroup_content.getChildAt(j);
            boolean ischeck;
            if (j == tab_postion) {
                ischeck = true;
            } else {
                ischeck = false;
            }
            checkView.setSelected(ischeck);
            TextView temp = (TextView)checkView;
            // Names are taken from userChannelList by child index, which works because
            // setChangeView creates exactly one tab per channel.
            String temp_name = userChannelList.get(j).getName();
            if (ischeck){
                temp.setText(Html.fromHtml("<u>"+temp_name+"</u>"));
            }else{
                // The unselected tab gets its plain name back, without the underline.
                temp.setText(Html.fromHtml(temp_name));
            }
        }
    }

    /**
     * Returns to the first tab and rebuilds the tabs and pages, re-reading the channel list from
     * options storage.
     */
    public void refreshNewsFragment(){
        columnSelectIndex=0;
        setChangeView();
        String msg = "NewsFragment refreshNewsFragment ";
        Log.d("测试代码",msg);
    }

    /**
     * An out-of-range position falls back to id "0"; for example, pos -1 returns the base URL
     * followed by "0".
     */
    public String getNewslistURL(int pos){
        String newsid="0";
        if (pos>=0 && pos<userChannelList.size()){
            newsid = userChannelList.get(pos).getId();
        }
        return mNewsListUrl + newsid;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        String msg = "NewsFragment onDestroyView ";
        Log.d("测试代码",msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String msg = "NewsFragment onDestroy";
        Log.d("测试代码",msg);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored so that getMyActivity can prefer this activity over getActivity.
        this.mActivity  = activity;
    }

    private Activity getMyActivity(){
        // Uses getActivity only when onAttach has not stored an activity.
        return mActivity !=null ? mActivity : getActivity();
    }

}
