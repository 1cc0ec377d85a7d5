/*
 * Builds the hair-record screens and two guided edit journeys: a pre-cut plan that both sides
 * confirm, and post-wash feedback. The album grid and history list show only the current member's
 * records, and items without a member count as "本人". A journey is marked by a "_journey" key on
 * the draft. editor draws the matching form, beforeSave checks it and stamps times, then removes
 * the marker keys. Changing any plan field clears both confirmations, live in the plan form and at
 * save when a plain edit changes a confirmed plan.
 */
package cn.com.miretia.hothair;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PassportFlow {
    /**
     * Stored washState values. Index 0 is the default when none is set. Index 1 counts as
     * satisfied, which gives the top sort priority and forces favorite on save.
     */
    static final String[] WASH = {"尚未洗头", "洗后仍满意", "洗后希望调整"};
    /**
     * Plan field keys. A change to any of them voids the joint confirmation, both in the plan
     * form's watchers and in beforeSave.
     */
    static final String[] PLAN = {"keepGoals", "changeGoals", "siteLimits"};

    final CoreFlow core; final MainActivity activity; final Ui ui;
    PassportFlow(CoreFlow c){core=c;activity=c.activity;ui=activity.u;}
    /**
     * Real only when not flagged aiGenerated and kind is absent or the real-haircut label. A
     * record of kind real that is also aiGenerated is not real.
     */
    boolean actual(JSONObject r){return !r.optBoolean("aiGenerated")&&r.optString("kind","真实剪发").equals("真实剪发");}
    /**
     * A record with no kind is an AI plan when flagged aiGenerated, otherwise a real haircut.
     */
    String kind(JSONObject r){return r.optString("kind",r.optBoolean("aiGenerated")?"AI方案":"真实剪发");}
    /**
     * Checks run in order: demo beats everything, then AI kind, then non-real, then whether wash
     * feedback exists. For example, a real record with washFeedbackAt but no washState shows
     * WASH[0].
     */
    String evidence(JSONObject r){if(r.optBoolean("demo"))return "演示样例 · 非真实剪后效果";if(kind(r).equals("AI方案"))return "AI 生成参考 · 并非真实剪后效果";if(!actual(r))return "参考想法 · 尚非实际结果";if(!r.has("washFeedbackAt"))return "真实剪发 · 待洗后反馈";return "本人反馈 · "+r.optString("washState",WASH[0]);}
    /**
     * Returns 2 for a real record whose washState is satisfied and whose feedback time is
     * positive, otherwise 1 if favorite, else 0. A satisfied favorite still ranks 2.
     */
    int priority(JSONObject r){boolean real=actual(r);return real&&r.optString("washState").equals(WASH[1])&&r.optLong("washFeedbackAt")>0L?2:(r.optBoolean("favorite")?1:0);}
    /**
     * Blank values add nothing. The key column is fixed at 72dp and the value takes the remaining
     * width, with a 1dp divider below each row.
     */
    void row(LinearLayout p,String k,String v){if(v.trim().isEmpty())return;LinearLayout line=ui.row();line.setGravity(Gravity.TOP);TextView key=ui.text(k,14,Ui.MUTED,true);LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(ui.dpToPx(72),ViewGroup.LayoutParams.WRAP_CONTENT);kp.rightMargin=ui.dpToPx(10);line.addView(key,kp);line.addView(ui.text(v,16,Ui.INK,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));ui.add(p,line,12);View d=new View(activity);d.setBackgroundColor(Ui.LINE);LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(-1,ui.dpToPx(1));dp.topMargin=ui.dpToPx(12);p.addView(d,dp);}
    /**
     * The first photo is shown large at height h. A strip of equal-width thumbnails, including the
     * first again, appears only when there are two or more photos. Each listener captures its own
     * item, so a tap opens that photo.
     */
    void gallery(LinearLayout p,JSONObject r,int h){JSONArray a=r.optJSONArray("photos");if(a==null||a.length()==0)return;String path=a.optString(0);ImageView img=activity.photoView(path,h);img.setOnClickListener(v->activity.showPhoto(path,activity.workspace.type(activity.tab),r,false));ui.add(p,img,18);if(a.length()>1){LinearLayout strip=ui.row();for(int i=0;i<a.length();i++){String item=a.optString(i);ImageView thumb=activity.photoView(item,80);thumb.setContentDescription("查看参考照片 "+(i+1));thumb.setOnClickListener(v->activity.showPhoto(item,activity.workspace.type(activity.tab),r,false));LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ui.dpToPx(80),1);tp.rightMargin=ui.dpToPx(i==a.length()-1?0:6);strip.addView(thumb,tp);}ui.add(p,strip,6);}}
    /**
     * On a read failure only the error is shown. Sort order is priority descending, then date
     * string descending (compared as text), then updatedAt descending. A filter chip redraws only
     * the album container with the same sorted list, so the chips and footer stay in place.
     */
    void archive(){List<JSONObject> rows=core.records("hair");if(activity.readFailed){ui.add(activity.body,activity.readError(),18);return;}rows.removeIf(r->!r.optString("member","本人").equals(activity.member));rows.sort((a,b)->{int c=Integer.compare(priority(b),priority(a));if(c!=0)return c;c=b.optString("date").compareTo(a.optString("date"));return c==0?Long.compare(b.optLong("updatedAt"),a.optLong("updatedAt")):c;});LinearLayout album=ui.column();activity.filterChips(activity.body,new String[]{"全部","最满意","真实剪发","AI方案"},activity.hairFilter,f->{activity.hairFilter=f;album(album,rows);});ui.add(activity.body,album,10);album(album,rows);ui.add(activity.body,ui.text("仅保存在本机 · "+activity.member,12,Ui.MUTED,false),18);}
    /**
     * A missing kind matches the real-haircut filter, or the AI-plan filter on an AI-generated
     * record. The search ignores case, and an empty query matches everything. The empty card
     * tells apart having no records from having no matches.
     */
    void album(LinearLayout c,List<JSONObject> rows){c.removeAllViews();List<JSONObject> f=new ArrayList<>();for(JSONObject r:rows){if(!activity.hairFilter.equals("全部")&&!(activity.hairFilter.equals("最满意")?r.optBoolean("favorite"):kind(r).equals(activity.hairFilter)))continue;if(activity.searchValues("hair",r).toLowerCase(Locale.ROOT).contains(activity.query.toLowerCase(Locale.ROOT)))f.add(r);}if(f.isEmpty()){LinearLayout empty=ui.card();ui.add(empty,ui.heading(rows.isEmpty()?"保存你的第一个发型":"没有匹配记录",18),4);ui.add(empty,ui.text(rows.isEmpty()?"添加照片与备注，留作下次参考。":"试试其他关键词或筛选。",14,Ui.MUTED,false),8);ui.add(empty,ui.link(rows.isEmpty()?"添加照片":"清除筛选",()->{if(rows.isEmpty())activity.edit("hair",null);else{activity.query="";activity.hairFilter="全部";activity.render();}}),12);c.addView(empty);return;}
        // Two-column grid. When the count is odd, the last row gets an empty weighted spacer so
        // the lone card keeps half width. The caption shows "AI方案" for any aiGenerated record
        // whatever its kind, otherwise kind or "剪发记录". The first row gets no top margin.
        for(int i=0;i<f.size();i+=2){LinearLayout row=ui.row();row.setGravity(Gravity.TOP);for(int slot=0;slot<2;slot++){int position=i+slot;if(position>=f.size()){row.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1));break;}JSONObject r=f.get(position);LinearLayout cell=ui.column();JSONArray a=r.optJSONArray("photos");if(a!=null&&a.length()>0){ImageView img=activity.photoView(a.optString(0),184);img.setScaleType(ImageView.ScaleType.CENTER_CROP);img.setBackground(ui.bg(Ui.SURFACE,8));img.setClipToOutline(true);cell.addView(img);}else{LinearLayout empty=ui.row();empty.setGravity(Gravity.CENTER);empty.setBackground(ui.bg(Ui.SURFACE,8));empty.addView(ui.icon(R.drawable.ic_m_photo_library,Ui.MUTED,32));cell.addView(empty,new LinearLayout.LayoutParams(-1,ui.dpToPx(184)));}TextView t=ui.text(r.optString("title"),14,Ui.INK,true);t.setMaxLines(1);t.setEllipsize(TextUtils.TruncateAt.END);ui.add(cell,t,7);ui.add(cell,ui.text(r.optString("date")+" · "+(r.optBoolean("aiGenerated")?"AI方案":r.optString("kind","剪发记录")),11,Ui.MUTED,false),3);if(r.optBoolean("favorite"))ui.add(cell,ui.text("最满意",11,Ui.ACCENT_LIGHT,false),3);cell.setContentDescription("查看发型："+r.optString("title"));cell.setOnClickListener(v->activity.detail("hair",r,false));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);if(slot==0)p.rightMargin=ui.dpToPx(10);row.addView(cell,p);}ui.add(c,row,i==0?0:16);}}
    /**
     * The search box and chips both refill the panel through core.fillHair from the same
     * member-filtered list. The query is stored on the activity, so it is restored when the page
     * is rebuilt. This page adds a "参考想法" filter that the album lacks.
     */
    void history(){activity.route="history";LinearLayout p=activity.page("我的发型记录",activity::showApp);List<JSONObject> all=core.records("hair");if(activity.readFailed){ui.add(p,activity.readError(),12);return;}all.removeIf(r->!r.optString("member","本人").equals(activity.member));LinearLayout panel=ui.column();EditText s=ui.field("搜索发型或技术备注",activity.query,1);ui.add(p,s,16);activity.filterChips(p,new String[]{"全部","最满意","真实剪发","AI方案","参考想法"},activity.hairFilter,f->{activity.hairFilter=f;core.fillHair(panel,all);});ui.add(p,panel,12);core.fillHair(panel,all);s.addTextChangedListener(activity.watch(t->{activity.query=t;core.fillHair(panel,all);}));}
    /**
     * Removing "_planEditing" makes planEditor clear both confirmations when the form is first
     * drawn. A JSON error routes to activity.failure instead of opening the editor.
     */
    void plan(String section,JSONObject src){JSONObject d=core.copy(src);try{d.put("_journey","plan").remove("_planEditing");activity.edit(section,d);}catch(Exception e){activity.failure();}}
    /**
     * Only records that pass actual may open feedback. Others get a toast and no editor.
     */
    void feedback(JSONObject src){if(!actual(src)){activity.toast("参考想法不能当作真实剪后结果");return;}JSONObject d=core.copy(src);try{d.put("_journey","feedback");activity.edit("hair",d);}catch(Exception e){activity.failure();}}

    /**
     * Returns false when the draft has no plan or feedback journey, leaving the caller to draw its
     * usual form. The title input is registered in activity.inputs but hidden, and the title is
     * shown as plain text instead.
     */
    boolean editor(LinearLayout p,String section){String journey=activity.draft.optString("_journey");if(!journey.equals("plan")&&!journey.equals("feedback"))return false;if(activity.currentPageTitle!=null)activity.currentPageTitle.setText(journey.equals("plan")?"剪前确认":"洗后反馈");EditText n=ui.field("记录名称",activity.draft.optString("title"),1);activity.inputs.put("title",n);n.setVisibility(View.GONE);p.addView(n);ui.add(p,ui.text(activity.draft.optString("title"),17,Ui.INK,true),12);JSONArray photos=activity.draft.optJSONArray("photos");if(photos!=null&&photos.length()>0){LinearLayout row=ui.row();ImageView thumb=activity.photoView(photos.optString(0),76);row.addView(thumb,new LinearLayout.LayoutParams(ui.dpToPx(86),ui.dpToPx(76)));TextView t=ui.text(journey.equals("plan")?"回看参考，再确认本次做法":"本次剪后照片，供本人回看",14,Ui.MUTED,false);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);tp.leftMargin=ui.dpToPx(12);row.addView(t,tp);ui.add(p,row,14);}
        if(journey.equals("plan"))planEditor(p,section);else feedbackEditor(p,section);return true;}
    /**
     * Starts from the draft's flag and writes each toggle straight back to the draft under key.
     */
    CheckBox check(LinearLayout p,String label,String key){CheckBox c=new CheckBox(activity);c.setText(label);c.setTextColor(Ui.INK);c.setTextSize(16);c.setMinHeight(ui.dpToPx(48));c.setTag(key);c.setChecked(activity.draft.optBoolean(key));c.setOnCheckedChangeListener((b,v)->{try{activity.draft.put(key,v);}catch(Exception ignored){}});ui.add(p,c,8);return c;}
    /**
     * The "_planEditing" flag limits the confirmation reset to the first draw, so later redraws
     * keep the ticks. Typing in any PLAN field unticks both boxes, drops planConfirmedAt and sets
     * the stage back to pending. The footer label differs in the stylist workspace.
     */
    void planEditor(LinearLayout p,String section){try{if(!activity.draft.optBoolean("_planEditing"))activity.draft.put("clientConfirmed",false).put("stylistConfirmed",false).put("_planEditing",true);}catch(Exception ignored){}ui.add(p,ui.text("把希望、做法和现场限制说清楚。由双方当面核对后分别勾选。",15,Ui.MUTED,false),10);core.field(p,"keepGoals","本次保留","例如：保留刘海长度、脸侧层次",2);core.field(p,"changeGoals","本次调整","例如：发尾先修短 0.5 厘米",2);core.field(p,"siteLimits","现场限制 / 理发师建议","现场核对发质、头型与打理条件；没有限制也请说明",2);CheckBox c1=check(p,"客户已当面确认","clientConfirmed");CheckBox c2=check(p,"理发师已说明限制","stylistConfirmed");for(String key:PLAN)activity.inputs.get(key).addTextChangedListener(activity.watch(t->{c1.setChecked(false);c2.setChecked(false);try{activity.draft.remove("planConfirmedAt");activity.draft.put("planStage","待确认");}catch(Exception ignored){}}));ui.add(p,ui.text("本机现场记录，不代表远程认证，也不会通知其他设备。修改方案后需重新确认。",13,Ui.MUTED,false),16);core.footer(activity.workspace.id.equals("stylist")?"确认方案，开始服务":"保存双方确认的方案",section);}
    /**
     * Buttons show short labels, while the stored value and the content description use the WASH
     * strings. Each button needs a generated id so RadioGroup can keep one checked. A missing
     * washState is written as WASH[0], so an untouched form still saves a state.
     */
    void washChoices(LinearLayout p){ui.add(p,ui.label("洗后状态"),0);RadioGroup g=new RadioGroup(activity);g.setOrientation(LinearLayout.HORIZONTAL);String selected=activity.draft.optString("washState",WASH[0]);String[] labels={"尚未洗头","仍然满意","希望调整"};for(int i=0;i<WASH.length;i++){String value=WASH[i];RadioButton b=new RadioButton(activity);b.setId(View.generateViewId());b.setText(labels[i]);b.setTextSize(14);b.setTextColor(Ui.INK);b.setMinHeight(ui.dpToPx(52));b.setPadding(0,0,0,0);b.setContentDescription(value);g.addView(b,new RadioGroup.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));b.setChecked(selected.equals(value));b.setOnCheckedChangeListener((v,on)->{if(on)try{activity.draft.put("washState",value);}catch(Exception ignored){}});}if(!activity.draft.has("washState"))try{activity.draft.put("washState",WASH[0]);}catch(Exception ignored){}ui.add(p,g,0);}
    /**
     * Draws the wash choices plus two free-text fields, then a save footer.
     */
    void feedbackEditor(LinearLayout p,String section){ui.add(p,ui.text("刚剪完和自己洗后打理，是两种不同的体验。请按实际情况记录。",15,Ui.MUTED,false),10);washChoices(p);core.field(p,"washFeedback","洗后感受","喜欢哪些细节？自己能否打理？",3);core.field(p,"nextAdjustment","下次调整","例如：保留刘海，发尾再轻一点",2);ui.add(p,ui.text("这是本人反馈，不能代替效果保证；参考图和方案草稿不计作实际结果。",13,Ui.MUTED,false),18);core.footer("保存本次反馈",section);}
    /**
     * For a plan, the checks run in order and the first failure blocks the save: keep or change
     * goals, then site limits, then both ticks. A stylist saving a confirmed plan in section0 also
     * sets the status to in service. For feedback, a satisfied wash state forces favorite true,
     * otherwise the editor's favorite choice is kept. For a plain edit of a confirmed record with
     * an id, it is compared with the stored version, and any PLAN change voids the confirmation. A
     * read failure throws rather than continuing.
     */
    boolean beforeSave(String section)throws Exception{JSONObject d=activity.draft;String journey=d.optString("_journey");if(journey.equals("plan")){if(d.optString("keepGoals").isEmpty()&&d.optString("changeGoals").isEmpty()){core.reveal("keepGoals","至少说明本次要保留或调整什么");return false;}if(d.optString("siteLimits").isEmpty()){core.reveal("siteLimits","请理发师说明现场建议或限制");return false;}if(!d.optBoolean("clientConfirmed")||!d.optBoolean("stylistConfirmed")){activity.toast("请双方当面核对，并分别勾选确认");return false;}d.put("planConfirmedAt",System.currentTimeMillis()).put("planStage","已当面确认");if(activity.workspace.id.equals("stylist")&&section.equals("section0"))d.put("status","服务中");}else if(journey.equals("feedback")){if(!actual(d)){activity.toast("只有实际剪发记录可以保存洗后反馈");return false;}d.put("washFeedbackAt",System.currentTimeMillis()).put("feedbackSource","本人记录");if(d.optString("washState").equals(WASH[1]))activity.editorFavorite=true;d.put("favorite",activity.editorFavorite);}else if(d.has("planConfirmedAt")&&!d.optString("id").isEmpty()){JSONObject original=core.find(section,d.optString("id"));if(activity.readFailed)throw new IllegalStateException("Read failed");if(original!=null){for(String key:PLAN)if(!original.optString(key).equals(d.optString(key))){d.remove("planConfirmedAt");d.put("clientConfirmed",false).put("stylistConfirmed",false).put("planStage","待确认");break;}}}
        // Every path that returns true strips the journey markers first.
        d.remove("_journey");d.remove("_planEditing");return true;}
    /**
     * Acts only for personal hair records or non-personal section0 appointments. The feedback link
     * appears only for real records that are not read-only. Each plan row is shown only when its
     * value is non-empty.
     */
    void extraDetail(LinearLayout p,String section,JSONObject r,boolean readOnly){boolean hair=activity.workspace.id.equals("personal")&&section.equals("hair");boolean appointment=!activity.workspace.id.equals("personal")&&section.equals("section0");if(!hair&&!appointment)return;if(hair){ui.add(p,ui.text(evidence(r),12,Ui.MUTED,false),10);if(actual(r)&&!readOnly)ui.add(p,ui.link("洗后反馈",()->feedback(r)),12);}for(String[] row:new String[][]{{"keepGoals","本次保留"},{"changeGoals","本次调整"},{"siteLimits","现场限制 / 理发师建议"},{"washFeedback","本人洗后感受"}})if(!r.optString(row[0]).isEmpty())row(p,row[1],r.optString(row[0]));
        if(r.optLong("planConfirmedAt")>0L)ui.add(p,ui.text("双方现场确认 · "+activity.formatDate(r.optLong("planConfirmedAt"),"MM月dd日 HH:mm"),13,Ui.MUTED,false),12);
        // Hair records always get this link. Appointments lose it once core.terminal is true.
        if(!appointment||!core.terminal(r))ui.add(p,ui.link(r.optLong("planConfirmedAt")>0L?"重新确认剪法":"剪前确认",()->plan(section,r)),18);
        // Salon only. A handoff needs an assigned stylist and a confirming dialog. After saving,
        // the detail reopens with the stamped record that was saved.
        if(appointment&&activity.workspace.id.equals("salon")){row(p,"服务交接",core.value(r,"assignedStylist","尚未指定理发师")+" · "+core.value(r,"planStage","剪前方案待确认"));if(r.optLong("handoffAt")>0L)ui.add(p,ui.text("已当面交接 · "+activity.formatDate(r.optLong("handoffAt"),"MM月dd日 HH:mm"),13,Ui.MUTED,false),12);ui.add(p,ui.button("记录已当面交接",false,()->{if(r.optString("assignedStylist").trim().isEmpty()){activity.toast("请先编辑记录，指定实际服务的理发师");return;}new AlertDialog.Builder(activity).setTitle("确认实际交接？").setMessage("只在本机记下当面交接，不会向其他设备发送通知。").setPositiveButton("已经交接",(d,w)->{try{JSONObject handoff=core.copy(r).put("handoffAt",System.currentTimeMillis());activity.save(section,handoff,()->activity.detail(section,handoff,false));}catch(Exception e){activity.failure();}}).setNegativeButton("取消",null).show();}),10);}}
    /**
     * Counts section0 records: open means not terminal, today means scheduled today. A record can
     * count in both totals.
     */
    void summary(){int today=0,open=0;for(JSONObject r:core.records("section0")){if(!core.terminal(r))open++;if(core.isToday(r.optLong("schedule")))today++;}ui.add(activity.body,ui.text("今日 "+today+" 项 · 待跟进 "+open+" 项",13,Ui.MUTED,false),4);}
}
