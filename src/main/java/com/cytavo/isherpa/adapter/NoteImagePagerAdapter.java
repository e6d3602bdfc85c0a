/*
 * Pager adapter that shows one image file per page, in the order of the path list. Each page
 * inflates note_sub_item_scroll, decodes its file into the ImageView and, after layout, resizes
 * that view to its laid-out width with the image's aspect ratio kept. Tapping the image toggles
 * the mp3Layout of the owning NoteUnitSubActivity. The page view itself is the key object, so
 * isViewFromObject compares by identity.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.NoteUnitSubActivity;

import java.io.File;
import java.util.ArrayList;

public class NoteImagePagerAdapter extends PagerAdapter {

    private NoteUnitSubActivity activity;
    private LayoutInflater inflater;                    // LayoutInflater
    private Context context;                            // context


    // 파일경로 List
    private ArrayList<String> imagePaths = null;

    /**
     * 생성자 ( 파일경로 목록 및 컨텍스트 수신용 )
     *
     * @param context
     * @param imagePaths
     */
    public NoteImagePagerAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        // The context must be a NoteUnitSubActivity; any other context makes this cast throw.
        this.activity = (NoteUnitSubActivity)context;
        this.imagePaths = imagePaths;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * --파일 이미지 로딩 함수--
     * 지정된 파일경로의 이미지를 가져와서 화상 객체로 만들어 반환해준다.
     * 디코딩에 실패하면 해당 파일을 삭제한다.
     */
    private static Bitmap loadBitmap(String resourceFile) {
        Bitmap image = null;
        try {

            File imgFile = new File(resourceFile);
            image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            // A file that BitmapFactory cannot decode is deleted, and null is returned, so that
            // page shows no image.
            if (image == null) {
                imgFile.delete();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return image;
    }


    public int getImageWidth(String path){
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the header, filling outWidth and outHeight without
            // allocating pixels; 0 is returned only if an exception is thrown.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path,options);

            return options.outWidth;
        }catch (Exception e){
        }
        return 0;
    }

    public int getImageHeight(String path){
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path,options);

            return options.outHeight;
        }catch (Exception e){
        }
        return 0;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, whose root this cast takes to be a
        // LinearLayout.
        container.removeView((LinearLayout)object);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // 뷰페이저에서 사용될 아이템 객체 생성
        final View itemView = inflater.inflate(R.layout.note_sub_item_scroll, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_note_contents);
        // Posting defers the sizing until the view has been laid out; run right away, getWidth
        // would still be 0.
        itemView.post(new Runnable() {

            @Override
            public void run() {
                // ------ (3) 이미지뷰의 레이아웃 파라미터 가져오기 ------
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((ImageView)itemView.findViewById(R.id.iv_note_contents)).getLayoutParams();

                // ------ (4) 이미지뷰의 폭을 구한다. -----
                int resizeWidth = itemView.findViewById(R.id.iv_note_contents).getWidth();


                // ------ (5) 원본 이미지의 사이즈 구하기 ------
                int originalImageWidth = getImageWidth(imagePaths.get(position));
                int originalImageHeight = getImageHeight(imagePaths.get(position));

                // ------ (6) 폭 기준의 배율을 계산한다.------
                float scale  = resizeWidth*1.0f/originalImageWidth;

                // ------ (7) 이미지의 폭과 높이를 계산하여 준다.------
                lp.width  = (int)(originalImageWidth*scale);
                lp.height = (int)(originalImageHeight*scale);

                //――――― 이미지뷰에 반영한다. ―――
                ((ImageView)itemView.findViewById(R.id.iv_note_contents)).setLayoutParams(lp);

            }
        });


        // Decodes the full-size bitmap on the calling thread each time a page is instantiated.
        imageView.setImageBitmap(loadBitmap(imagePaths.get(position)));

        container.addView(itemView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips mp3Layout between VISIBLE and GONE.
                if(activity.mp3Layout.getVisibility() == View.VISIBLE){
                    activity.mp3Layout.setVisibility(View.GONE);
                }else{
                    activity.mp3Layout.setVisibility(View.VISIBLE);
                }
            }
        });

        return itemView;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

}
