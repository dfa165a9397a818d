/*
 * Shows one tab of news headlines in a pull-to-refresh list and opens a detail screen when an item
 * is tapped. GetNewsList starts a download whose text comes back through handler2 or
 * onTaskCompleted. ProcessNewslist turns that text into row maps with getData, which may put a
 * random banner row at position 0 and an ad placeholder row in the list, and starts one image
 * download per row. Each image download carries the row position it was started for, and
 * ProcessImagefile writes the local file path into that row and redraws the list. mData,
 * m_nBannerPos and m_Url outlive the view, so onCreateView can rebuild the list without
 * downloading again when the tab's URL has not changed.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements TaskCompleted {
    /**
     * Argument keys written by newInstance and read back in GetNewsList and onCreateView.
     */
    private static final String ARG_INDEX = "INDEX";
    private static final String ARG_URL = "URL";
    /**
     * URL of the last list request; onCreateView compares it with the current URL to decide
     * whether the list must be fetched again.
     */
    private String m_Url = "";
    /**
     * Prefix to which a news id is appended to form each row's link; onCreate replaces it with the
     * options value newsdetail_url when that value is non-empty.
     */
    private String m_detailUrl = "http://news.example:8088/?newsdetail=";
    /**
     * Options flag gad; only the value "1" lets getData insert an ad placeholder row.
     */
    private String mGAd = "";
    /**
     * Options value listimage; "normal" selects the list_image row type, and any other value
     * selects list_image_big.
     */
    private String mListimage;
    private String mNewslist = "";
    /**
     * Row index of the banner in mData: 0 when getData or switchBanner picked one, -1 otherwise.
     */
    private int m_nBannerPos;
    private ListView list;
    private MyAdapter adapter;
    /**
     * One map per row with the keys newsid, title, info, link, image, date, imagedownload and
     * imagefile; kept across view destruction.
     */
    private List<Map<String, Object>> mData;
    SwipeRefreshLayout swipeRefreshView;
    private int currentImg = 0;
    private Handler handler = new Handler();
    private Runnable myRunnable = new Runnable() {

        public void run() {
            handler.postDelayed(this, 1000);
            if (currentImg >= 4) {
                currentImg = -1;
            }
        }
    };
    /**
     * Activity saved in onAttach and preferred over getActivity() by getMyActivity.
     */
    private Activity mActivity;
    private View parentView;
    @Override
    public void onTaskCompleted(String values, String type) {
        if (type.equals("newslist")) {
            ProcessNewslist(values);
        }
        else if (type.equals("file")) {
            ProcessImagefile(values);
        }
        else if (type.equals("detail")) {
            ProcessNewsDetail(values);
        }
    }

    /**
     * Returns the key's value as a string, or "" when the key is missing or reading it throws, so
     * callers can compare the result without null checks.
     */
    private String getJSonString(JSONObject jsonObject,String strKey)
    {
        String strTmp = "";
        try {
            if(jsonObject.has(strKey))
            {
                return jsonObject.getString(strKey);
            }
        }catch (JSONException e) {

        }
        return strTmp;
    }

    private void ProcessNewslist(String strValues) {
        // A result text that begins with "error" marks a failed download; the message depends on
        // whether the refresh spinner is showing, and the spinner is stopped only in that case.
        if (strValues.indexOf("error") == 0) {
            if(swipeRefreshView.isRefreshing()) {
                Toast.makeText(getMyActivity(), "刷新失败，请检查网络！ ", Toast.LENGTH_SHORT).show();
                swipeRefreshView.setRefreshing(false);
            }
            else {
                Toast.makeText(getMyActivity(), "获取数据失败，请检查网络！ ", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // The raw text is kept, getData rebuilds the rows and starts their image downloads,
            // and a new adapter replaces the old one.
            mNewslist = strValues;
            mData = getData(strValues);
            adapter = new MyAdapter(getMyActivity(), mData);
            adapter.setFragment(this);
            if (mListimage.equals("normal")) {
                adapter.SetType("list_image");
            }
            else {
                adapter.SetType("list_image_big");
            }
            list.setAdapter(adapter);
            // GetNewsList always turns the spinner on, so every load it starts ends here with the
            // toast and the spinner off.
            if(swipeRefreshView.isRefreshing()) {
                Toast.makeText(getMyActivity(), "刷新完毕", Toast.LENGTH_SHORT).show();
                swipeRefreshView.setRefreshing(false);
            }
        }
    }

    private void ProcessImagefile(String strValues) {
        try {
            // strValues is the row position that was passed as the last argument of the download;
            // a non-number lands in the catch and is only logged.
            int pos = Integer.parseInt(strValues);
            // The range check drops results for rows that no longer exist, for example after a
            // refresh produced a shorter list.
            if (pos >=0 && pos < mData.size()) {
                String strImagename = (String) mData.get(pos).get("imagefile");
                // Setting imagedownload to the cached file path lets the adapter show the image
                // and lets Detail pass it on; the file name comes from the row's own imagefile
                // entry.
                String url = WordsTool.getDiskDataDir(getMyActivity()) + "/" + strImagename;
                Map<String, Object> map = mData.get(pos);
                map.put("imagedownload", url);
                mData.set(pos, map);
                adapter.SetData(mData);
                adapter.notifyDataSetChanged();
                if(pos == m_nBannerPos) {
                    Log.d("测试代码", "newslistfragment banner downloaded");
                }
            }
        }
        catch (Exception e) {
            Log.i("ProcessImagefile",strValues);
        }
    }

    private void ProcessNewsDetail(String strValues) {
        Log.d("测试代码", "ProcessNewsDetail start");
        try {
            // A result of "false" means there is no detail; otherwise the first image URL is saved
            // under the name newsId_detail plus extension and attached to the banner row.
            JSONObject jsonObject = new JSONObject(strValues);
            String strResult = getJSonString(jsonObject, "result");
            if (strResult.equals("false")) {
                Log.d("测试代码", "ProcessNewsDetail false");
            } else {
                JSONArray jsonArr = jsonObject.getJSONArray("newslist");
                if (jsonArr != null && jsonArr.length() > 0) {
                    // only the first entry is used
                    int i = 0;
                    if (i < jsonArr.length()) {
                        String newsid = getJSonString(jsonArr.getJSONObject(i), "newsId");
                        String image = "";
                        JSONArray jsonArr2 = jsonArr.getJSONObject(i).getJSONArray("images");
                        if (jsonArr2.length() > 0)
                            image = jsonArr2.getString(0);
                        String strImagename = "";
                        if (image.length() > 0) {
                            String fileExt = "jpg";
                            String[] token = image.split(".");
                            if (token.length > 1) {
                                fileExt = token[1];
                            }
                            strImagename = newsid.replace('/', '_') + "_detail." + fileExt;
                        }
                        if (strImagename.length() > 0) {
                            // The download is tagged with m_nBannerPos so that ProcessImagefile
                            // writes the new file's path into the banner row; the row's imagefile
                            // is changed first because ProcessImagefile builds the path from it.
                            int pos = m_nBannerPos;
                            Map<String, Object> map = mData.get(pos);
                            map.put("imagefile", strImagename);
                            mData.set(pos, map);
                            AsyncDownloadTask task = new AsyncDownloadTask();
                            task.SetListener(this);
                            task.execute("file", image, WordsTool.getDiskDataDir(getMyActivity()), strImagename, String.valueOf(pos));
                            Log.d("测试代码", "newslistfragment ProcessNewsDetail");
                        }
                    }
                } else {
                    Log.d("测试代码", "ProcessNewsDetail no newslist");
                }
            }
        }
        catch (JSONException e) {
            Log.d("测试代码", "ProcessNewsDetail error");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options DB overrides the default detail URL only when it holds a non-empty value;
        // mActivity is already set because onAttach runs before onCreate.
        String strURL = WordsTool.GetFromOptionsDB(getMyActivity(), "newsdetail_url");
        if (strURL.length() > 0) {
            m_detailUrl = strURL;
        }
        mGAd  = WordsTool.GetFromOptionsDB(getMyActivity(), "gad");
        mListimage  = WordsTool.GetFromOptionsDB(getMyActivity(), "listimage");
        Log.d("测试代码", "newslistfragment onCreate" + m_Url);

    }
    private void GetNewsList()
    {
        // The spinner is switched on for every request, so ProcessNewslist can tell that its
        // result arrived while a refresh was showing.
        swipeRefreshView.measure(0,0);
            swipeRefreshView.setRefreshing(true);
        AsyncDownloadTask task = new AsyncDownloadTask();
        task.SetListener(this);
        // The URL comes from the arguments unless the fragment is nested in a NewsFragment, whose
        // getNewslistURL for this tab index then takes precedence.
        int index = getArguments().getInt(ARG_INDEX);
        String Url = getArguments().getString(ARG_URL);
        if (getParentFragment() != null) {
            Url = ((NewsFragment)getParentFragment()).getNewslistURL(index);
        }
        // Remembered so that onCreateView can detect when the parent now supplies a different URL.
        m_Url = Url;
        // The list text is fetched by DownloadThread, which is handed handler2 for its result.
        DownloadThread thread = new DownloadThread();
        thread.SetHandle(handler2);
        thread.execute("newslist", Url);
        Log.d("测试代码", "GetNewsList url = " + m_Url);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_newslist, container, false);
        initVIew();
        // mData is null only before the first successful parse, so a new instance always
        // downloads, while a fragment whose view is recreated keeps its rows.
        if (mData == null) {
            Log.d("测试代码", "newslistfragment onCreateView1" + m_Url);
            GetNewsList();
        }
        else {
            Log.d("测试代码", "newslistfragment onCreateView2" + m_Url);
            int index = getArguments().getInt(ARG_INDEX);
            String Url = getArguments().getString(ARG_URL);
            if (getParentFragment() != null) {
                Url = ((NewsFragment)getParentFragment()).getNewslistURL(index);
            }
            // A changed URL forces a new download; otherwise the saved rows are shown again
            // through a new adapter, because onDestroyView discarded the old one.
            if (!Url.equals(m_Url)) {
                GetNewsList();
            }
            else {
                adapter = new MyAdapter(getMyActivity(), mData);
                if (mListimage.equals("normal")) {
                    adapter.SetType("list_image");
                }
                else {
                    adapter.SetType("list_image_big");
                }
                adapter.setFragment(this);
                list.setAdapter(adapter);
                adapter.notifyDataSetInvalidated();
            }
        }
        return parentView;
    }

    private void initVIew(){

        list = (ListView)parentView.findViewById(R.id.listView);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Tapping a row marks it as selected, redraws the list and opens that row's detail.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                Detail(position);
            }
        });
        swipeRefreshView =(SwipeRefreshLayout)parentView.findViewById(R.id.refreshLayout);
        swipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshView.setColorSchemeResources(R.color.colorAccent,R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh repeats the list request, asking the parent again for the current URL.
        swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                GetNewsList();
            }
        });

    }

    /**
     * Receives results posted with the what codes 1, 2 and 3, the same three cases that
     * onTaskCompleted handles by type string; other codes are ignored. It uses the looper of the
     * thread that creates the fragment.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String values;
            switch (msg.what) {
                case 1:
                    values = msg.obj.toString();
                    ProcessNewslist(values);
                    break;
                case 2:
                    values = msg.obj.toString();
                    ProcessImagefile(values);
                    break;
                case 3:
                    values = msg.obj.toString();
                    ProcessNewsDetail(values);
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Index and URL are stored as arguments so that they survive when the system recreates the
     * fragment.
     */
    public static NewsListFragment newInstance(AppCompatActivity ac, String text, String url, int nIndex) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_INDEX, nIndex);
        bundle.putString(ARG_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Builds the rows from the JSON text: an optional banner at position 0, then every other entry
     * in order, with an ad placeholder row placed just before the entry whose index equals adID.
     * Each row's image download carries that row's position. Example: 5 entries, banner index 3
     * and adID 2 give the rows banner, e0, e1, ad, e2, e4, and e2's download is tagged 4.
     */
    private List<Map<String, Object>> getData(String strData) {
        List<Map<String, Object>> listarr = new ArrayList<Map<String, Object>>();
        try {
            JSONObject jsonObject = new JSONObject(strData);
            String strResult = getJSonString(jsonObject,"result");
            if (!strResult.equals("false")) {
                // Reset before choosing, so it stays -1 when no entry qualifies for the banner.
                m_nBannerPos = -1;
                JSONArray jsonArr = jsonObject.getJSONArray("newslist");
                if (jsonArr.length() > 0) {
                    int imageID = 0;
                    // Random candidate index for the ad row, discarded unless gad is "1"; if it
                    // falls on the banner entry or an excluded entry, no ad row is added, because
                    // those entries are skipped before the insert.
                    int adID = WordsTool.getRandomInt(jsonArr.length());
                    if (!mGAd.equals("1")) {
                        adID = -1;
                    }
                    // Banner candidates are the entries that have a non-empty image and do not
                    // have the excluded title.
                    List<Integer> listImage = new ArrayList<>();
                    for (int i=0; i< jsonArr.length(); i++) {
                        String title = getJSonString(jsonArr.getJSONObject(i), "title");
                        String image = getJSonString(jsonArr.getJSONObject(i), "image");
                        if (title.equals("A letter to our readers") || (image.length() <= 0)) {
                            continue;
                        }
                        listImage.add(i);
                    }
                    imageID = -1;
                    if (listImage.size() > 0) {
                        int j = WordsTool.getRandomInt(listImage.size());
                        imageID = listImage.get(j);
                        // The bounds check guards the index taken from the random pick before that
                        // entry is read.
                        if (imageID >= 0 && imageID < jsonArr.length()) {
                            String newsid = getJSonString(jsonArr.getJSONObject(imageID), "newsId");
                            String title = getJSonString(jsonArr.getJSONObject(imageID), "title");
                            String intro = getJSonString(jsonArr.getJSONObject(imageID), "Summary");
                            String image = getJSonString(jsonArr.getJSONObject(imageID), "image");
                            String date = getJSonString(jsonArr.getJSONObject(imageID), "date");
                            String link = m_detailUrl+newsid;
                            String strImagename = "";
                            if (image.length() > 0) {
                                String fileExt = "jpg";
                                String[] token = image.split(".");
                                if (token.length > 1) {
                                    fileExt = token[1];
                                }
                                strImagename = newsid.replace('/', '_') + "." + fileExt;
                            }
                            date = DataTools.FormatDate2(date);
                            Map<String, Object> map = new HashMap<String, Object>();
                            // The banner row's newsid is the marker "banner" rather than the
                            // entry's own id.
                            map.put("newsid", "banner");
                            map.put("title", title);
                            map.put("info", intro);
                            map.put("link", link);
                            map.put("image", image);
                            map.put("date", date);
                            map.put("imagedownload", "");
                            map.put("imagefile", strImagename);
                            listarr.add(map);
                            // The banner is row 0 because it is the first row added, and its
                            // download is tagged with that position.
                            m_nBannerPos = 0;
                            AsyncDownloadTask task = new AsyncDownloadTask();
                            task.SetListener(this);
                            Log.d("测试代码", "NewsListFragment banner link: " + link);
                            int pos = m_nBannerPos;
                            task.execute("file", image, WordsTool.getDiskDataDir(getMyActivity()), strImagename, String.valueOf(pos));
                        }
                    }
                    for(int i =0; i< jsonArr.length(); i++) {
                        // The banner entry is already at row 0, so it is not listed a second time.
                        if (i == imageID) {
                            continue;
                        }
                        String newsid = getJSonString(jsonArr.getJSONObject(i),"newsId");
                        String title = getJSonString(jsonArr.getJSONObject(i),"title");
                        String intro = getJSonString(jsonArr.getJSONObject(i),"Summary");
                        String image = getJSonString(jsonArr.getJSONObject(i),"image");
                        String date = getJSonString(jsonArr.getJSONObject(i),"date");
                        if (title.equals("A letter to our readers")) {
                            continue;
                        }
                        String link = m_detailUrl+newsid;
                        String strImagename = "";
                        if (image.length() > 0) {
                            String fileExt = "jpg";
                            String[] token = image.split(".");
                            if (token.length > 1) {
                                fileExt = token[1];
                            }
                            strImagename =  newsid.replace('/', '_')+"." + fileExt;
                        }
                        date = DataTools.FormatDate2(date);

                        // The ad placeholder carries the marker "admob" and empty fields, and no
                        // image download is started for it.
                        if (i == adID) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("newsid", "admob");
                            map.put("title", "");
                            map.put("info", "");
                            map.put("link", "");
                            map.put("image", "");
                            map.put("date", "");
                            map.put("imagedownload", "");
                            map.put("imagefile", "");
                            listarr.add(map);
                        }
                        {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("newsid", newsid);
                            map.put("title", title);
                            map.put("info", intro);
                            map.put("link", link);
                            map.put("image", image);
                            map.put("date", date);
                            map.put("imagedownload", "");
                            map.put("imagefile", strImagename);
                            listarr.add(map);
                            if (strImagename.length() > 0) {
                                AsyncDownloadTask task = new AsyncDownloadTask();
                                task.SetListener(this);
                                // listarr.size() - 1 is the index of the row just added, where
                                // ProcessImagefile will store the path once the file is saved;
                                // rows without an image get no download.
                                task.execute("file", image, WordsTool.getDiskDataDir(getMyActivity()), strImagename, Integer.toString(listarr.size() - 1));
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
        }
        // When result is "false" the list is empty; on a JSON error the rows built so far are
        // returned.
        return listarr;
    }
    private void Detail(int curNo) {
        // Hands the tapped row's link and cached image path to MainDetailActivity through its
        // static fields, which must be set before the activity starts; an empty mData does
        // nothing.
        if (mData.size() != 0) {
            MainDetailActivity.strURL = mData.get(curNo).get("link").toString();
            MainDetailActivity.strImageURL = mData.get(curNo).get("imagedownload").toString();
            Log.d("测试代码", "detail imageurl = " + MainDetailActivity.strImageURL);
            Intent i = new Intent(getMyActivity(), MainDetailActivity.class);
            startActivity(i);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the adapter, which belongs to the view, is dropped; mData and m_Url stay so that
        // onCreateView can rebuild the list.
        adapter = null;
        ((ViewGroup) parentView.getParent()).removeView(parentView);
        Log.d("测试代码", "onDestroyView url = " + m_Url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("测试代码", "onDestroyView url = " + m_Url);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saving the activity lets callbacks that arrive while getActivity() returns null still
        // get a context.
        mActivity = activity;
    }
    private Activity getMyActivity() {
        if (mActivity != null) {
            return mActivity;
        }
        return getActivity();
    }
    /**
     * Repeats getData's banner choice without building any rows: it picks a random entry that has
     * an image, sets m_nBannerPos to 0 and downloads that image tagged with position 0, so the
     * result is routed to row 0. Any exception is swallowed.
     */
    private void switchBanner(String strData) {

        try {
            JSONObject jsonObject = new JSONObject(strData);
            String strResult = getJSonString(jsonObject,"result");
            if (!strResult.equals("false")) {
                m_nBannerPos = -1;
                JSONArray jsonArr = jsonObject.getJSONArray("newslist");
                if (jsonArr.length() > 0) {
                    int imageID = 0;
                    WordsTool.getRandomInt(jsonArr.length());
                    List<Integer> listImage = new ArrayList<>();
                    for (int i=0; i< jsonArr.length(); i++) {
                        String title = getJSonString(jsonArr.getJSONObject(i), "title");
                        String image = getJSonString(jsonArr.getJSONObject(i), "image");
                        if (title.equals("A letter to our readers") || (image.length() <= 0)) {
                            continue;
                        }
                        listImage.add(i);
                    }
                    imageID = -1;
                    if (listImage.size() > 0) {
                        int j = WordsTool.getRandomInt(listImage.size());
                        imageID = listImage.get(j);
                        if (imageID >= 0 && imageID < jsonArr.length()) {
                            String newsid = getJSonString(jsonArr.getJSONObject(imageID), "newsId");
                            String title = getJSonString(jsonArr.getJSONObject(imageID), "title");
                            String intro = getJSonString(jsonArr.getJSONObject(imageID), "Summary");
                            String image = getJSonString(jsonArr.getJSONObject(imageID), "image");
                            String date = getJSonString(jsonArr.getJSONObject(imageID), "date");
                            String link = m_detailUrl+newsid;
                            String strImagename = "";
                            if (image.length() > 0) {
                                String fileExt = "jpg";
                                String[] token = image.split(".");
                                if (token.length > 1) {
                                    fileExt = token[1];
                                }
                                strImagename = newsid.replace('/', '_') + "." + fileExt;
                            }
                            date = DataTools.FormatDate2(date);
                            m_nBannerPos = 0;
                            AsyncDownloadTask task = new AsyncDownloadTask();
                            task.SetListener(this);
                            Log.d("测试代码", "NewsListFragment banner link: " + link);
                            int pos = m_nBannerPos;
                            task.execute("file", image, WordsTool.getDiskDataDir(getMyActivity()), strImagename, String.valueOf(pos));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }
    public void downloadImage(String image, String strImagename, int pos) {
        AsyncDownloadTask task = new AsyncDownloadTask();
        task.SetListener(this);
        Log.d("测试代码", "NewsListFragment download: " + image);
        // The last argument is the row position that ProcessImagefile expects to get back.
        task.execute("file", image, WordsTool.getDiskDataDir(getMyActivity()), strImagename, String.valueOf(pos));
    }
}
