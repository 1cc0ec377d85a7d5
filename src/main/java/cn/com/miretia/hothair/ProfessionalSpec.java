/*
 * Defines a fixed catalog of form layouts: each workspace id maps to exactly three pages, for tabs
 * 0 to 2. Each page holds its fields, its status choices and the keys used for summary, filtering
 * and search. The catalog is built once in the static initializer through the private factories
 * (page, title, textField and the others) and is read only through get and all. A Page works out
 * its record type, default status, title label and search keys from its constructor arguments. It
 * then supports field lookup, building the status list to show for a record, and checking a
 * key-to-value map against its fields. All state is static and is filled before any caller can
 * reach it.
 */
package cn.com.miretia.hothair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declarative workflow contract for every professional workspace.
 */
public final class ProfessionalSpec {
    /**
     * Used for plain, multiline and choice fields alike; a choice field is told apart by its
     * options, not by this value.
     */
    public static final int TEXT = 1;
    public static final int NUMBER = 2;
    /**
     * NUMBER and DECIMAL are the only inputType values that validate parses; NUMBER must be a
     * whole number and DECIMAL may have a fraction, and both must be non-negative.
     */
    public static final int DECIMAL = 8194;
    /**
     * Set only by the phone factory; validate applies no format rule to it, so any text passes.
     */
    public static final int PHONE = 3;

    /**
     * Describes one input on a page; instances are made only through the private factories below,
     * so every field in the catalog comes from one of them.
     */
    public static final class Field {
        /**
         * The map key that validate reads and that field(String) matches; the title and phone
         * factories always use the fixed keys "title" and "phone".
         */
        public final String key;
        public final String label;
        /**
         * For choice fields the hint is not passed in; it is built from a fixed prefix followed by
         * the label.
         */
        public final String hint;
        public final int inputType;
        /**
         * 3 for multilineField and 1 for every other factory.
         */
        public final int lines;
        /**
         * Only the title factory sets this to true, so in this catalog the title is the only field
         * validate reports as missing.
         */
        public final boolean required;
        /**
         * Empty for every non-choice factory, so callers can iterate it without a null check.
         */
        public final String[] options;

        private Field(String key, String label, String hint, int inputType, int lines,
                      boolean required, String[] options) {
            this.key = key;
            this.label = label;
            this.hint = hint;
            this.inputType = inputType;
            this.lines = lines;
            this.required = required;
            // Cloning means later writes to the caller's array do not reach this field; options
            // must not be null, and every factory passes a non-null array.
            this.options = options.clone();
        }

        /**
         * A field is a choice only if it has at least one option; a choiceField declared with no
         * options would report false here and behave as free text.
         */
        public boolean isChoice() {
            return options.length > 0;
        }
    }

    /**
     * One tab of a workspace; built only through page(), and all derived fields are fixed in the
     * constructor.
     */
    public static final class Page {
        public final String workspaceId;
        /**
         * Taken from the declaration, while get indexes the stored array by position; the two
         * agree because every workspace lists its pages with tabs 0, 1 and 2 in that order.
         */
        public final int tab;
        public final String recordType;
        public final String title;
        public final String description;
        public final String actionLabel;
        public final String emptyHint;
        public final String scheduleLabel;
        public final boolean hasSchedule;
        public final String[] statusOptions;
        public final String defaultStatus;
        public final Field[] fields;
        public final String titleLabel;
        public final String[] summaryKeys;
        public final String[] filterKeys;
        public final String[] searchKeys;

        private Page(String workspaceId, int tab, String title, String description,
                     String actionLabel, String emptyHint, String scheduleLabel,
                     String[] statusOptions, String[] summaryKeys, String[] filterKeys,
                     Field[] fields) {
            this.workspaceId = workspaceId;
            this.tab = tab;
            // Depends only on the tab, so tab 2 gives "section2" in every workspace; recordType
            // alone does not tell workspaces apart.
            this.recordType = "section" + tab;
            this.title = title;
            this.description = description;
            this.actionLabel = actionLabel;
            this.emptyHint = emptyHint;
            this.scheduleLabel = scheduleLabel;
            // A null label would throw NullPointerException here; every declaration in this file
            // passes a non-empty label, so hasSchedule is true for all pages shown.
            this.hasSchedule = scheduleLabel.length() != 0;
            // The arrays are cloned, so the catalog arrays passed in and the page's own arrays are
            // separate.
            this.statusOptions = statusOptions.clone();
            // The first listed status becomes the default; an empty status array would throw
            // ArrayIndexOutOfBoundsException and, inside the static initializer, stop the class
            // from loading.
            this.defaultStatus = statusOptions[0];
            this.fields = fields.clone();
            // Read from the first field, so a page needs at least one field; every declaration
            // here puts title(...) first, so this is always the title field's label.
            this.titleLabel = fields[0].label;
            // Neither summaryKeys nor filterKeys is checked against the field keys; filter lists
            // here include "status", which is not a field but matches the extra search key added
            // below.
            this.summaryKeys = summaryKeys.clone();
            this.filterKeys = filterKeys.clone();
            // Search keys are the field keys in declaration order followed by "status". For
            // example, chain tab 0 gives title, manager, category, issueCount, reviewer, notes,
            // city, status.
            List<String> search = new ArrayList<String>();
            for (Field field : fields) {
                search.add(field.key);
            }
            search.add("status");
            this.searchKeys = search.toArray(new String[0]);
        }

        /**
         * Scans the fields in order and returns the first whose key matches, or null when none
         * does; a null key also gives null, because key.equals(null) is false.
         */
        public Field field(String key) {
            for (Field field : fields) {
                if (field.key.equals(key)) return field;
            }
            return null;
        }

        /**
         * Always returns a new array, so callers may change it without touching statusOptions.
         */
        public String[] statusesFor(String currentStatus) {
            // An exact, case-sensitive match returns the standard list unchanged; a value with
            // extra spaces such as " A " does not match and falls through to the prepend branch.
            for (String status : statusOptions) {
                if (status.equals(currentStatus)) return statusOptions.clone();
            }
            // A missing or blank status adds no entry; the caller gets only the standard list.
            if (currentStatus == null || currentStatus.trim().length() == 0) {
                return statusOptions.clone();
            }
            // A status not in the list is kept in front of the standard ones, so the result still
            // holds the current value. Options {A, B, C} and status "X" give {X, A, B, C}.
            String[] result = new String[statusOptions.length + 1];
            result[0] = currentStatus;
            System.arraycopy(statusOptions, 0, result, 1, statusOptions.length);
            return result;
        }

        /**
         * Checks each field in declaration order and returns one message per failing field. A key
         * missing from the map counts as empty, and map keys that are not fields are ignored.
         * values itself must not be null.
         */
        public List<String> validate(Map<String, ?> values) {
            List<String> errors = new ArrayList<String>();
            for (Field field : fields) {
                Object raw = values.get(field.key);
                // Any value type is read through toString and trimmed, so Integer 5 becomes "5",
                // and "   " becomes empty and counts as not filled.
                String value = raw == null ? "" : raw.toString().trim();
                // A required field left empty gets a message built from a fixed prefix and the
                // label.
                if (field.required && value.length() == 0) {
                    errors.add("请填写" + field.label);
                }
                // Numeric parsing runs only on non-empty values, so an optional number may be left
                // blank, and a field never gets both the missing and the numeric message.
                if (value.length() != 0
                        && (field.inputType == NUMBER || field.inputType == DECIMAL)) {
                    try {
                        // parseDouble accepts forms such as "1e3" (1000, which passes even for
                        // NUMBER) and also "NaN" and "Infinity", which the isFinite test then
                        // rejects.
                        double number = Double.parseDouble(value);
                        // Rejects negatives, and for NUMBER any value with a fraction. Under
                        // NUMBER, "12.5" has floor 12, not 12.5, so it fails with the integer
                        // wording; under DECIMAL the same value passes.
                        if (!Double.isFinite(number) || number < 0
                                || (field.inputType == NUMBER && number != Math.floor(number))) {
                            errors.add(field.label + "请填写非负"
                                    + (field.inputType == NUMBER ? "整数" : "数值"));
                        }
                    } catch (NumberFormatException ignored) {
                        // Text that is not a number at all, such as "abc" or a figure followed by
                        // a unit, ends up here with a generic invalid-number message.
                        errors.add(field.label + "请填写有效数值");
                    }
                }
            }
            // A new read-only list is made on each call; an empty list means the values pass.
            return java.util.Collections.unmodifiableList(errors);
        }
    }

    /**
     * Maps workspace id to its three pages in tab order; LinkedHashMap keeps insertion order, so
     * all() returns workspaces in the order declared below. Written only by add during static
     * initialization.
     */
    private static final Map<String, Page[]> PAGES = new LinkedHashMap<String, Page[]>();

    static {
        // Each page here starts with the required title field. Tab 0 checks duration as a whole
        // number, tab 1 holds a phone field and a contact-permission choice, and tab 2 also
        // filters on its image-permission choice.
        add("stylist",
                page("stylist", 0, "服务记录",
                        "从剪前确认到服务复盘，记录可复现的操作与交接。",
                        "新增服务", "先记录一次服务，把客户目标和实际操作分开。",
                        "服务时间",
                        array("待沟通", "方案已确认", "服务中", "待回访", "已完成", "已取消"),
                        array("customer", "category", "duration"), array("status", "category"),
                        title("服务名称", "例如：林女士短发修整"),
                        textField("customer", "客户姓名 / 编号", "使用客户提供的姓名或内部编号"),
                        choiceField("category", "服务项目", "剪发", "染发", "烫发", "染烫组合", "洗护造型"),
                        multilineField("notes", "剪前目标与禁忌", "刘海长度、露额头偏好、日常打理时间"),
                        multilineField("technical", "实际技术操作", "分区、层次、过渡、配方比例、停留时间；注明由谁确认"),
                        numberField("duration", "服务时长（分钟）", "例如：60"),
                        textField("assistant", "协作人员", "助理姓名与负责步骤"),
                        textField("city", "服务地点", "城市 / 店铺"),
                        multilineField("followup", "剪后反馈与下次调整", "实际效果、居家打理与待改进点")),
                page("stylist", 1, "客户档案",
                        "记录服务偏好与沟通约定，减少每次重复询问。",
                        "新增客户", "建立客户偏好后，再关联每次服务。",
                        "下次跟进时间", array("新客户", "服务中", "待跟进", "已归档"),
                        array("category", "preferredStyle", "careRoutine"), array("status", "category"),
                        title("客户姓名 / 编号", "例如：陈先生 / C102"),
                        phone("客户联系电话"),
                        choiceField("category", "发质特征", "细软", "粗硬", "自然卷", "混合 / 待确认"),
                        textField("preferredStyle", "满意发型参考", "档案名称或本人提供的参考编号"),
                        multilineField("notes", "沟通偏好与禁忌", "不希望太短、固定分缝、希望保留的细节"),
                        multilineField("technical", "历史服务注意事项", "仅记录本人提供或服务中确认的信息"),
                        textField("careRoutine", "日常打理习惯", "每天打理时间、常用工具"),
                        textField("city", "常用服务城市", "手动填写"),
                        choiceField("contactPermission", "联系约定", "尚未确认", "仅服务沟通", "同意回访", "不主动联系")),
                page("stylist", 2, "作品管理",
                        "区分草稿与实际案例，记录素材授权后再决定是否对外展示。",
                        "新增作品", "先保存作品，再核对照片用途与授权。",
                        "作品拍摄时间", array("草稿", "待核对授权", "可展示", "已撤下"),
                        array("category", "imagePermission", "technique"), array("status", "category", "imagePermission"),
                        title("作品名称", "例如：轻盈层次短发"),
                        choiceField("category", "作品类型", "剪发案例", "染发案例", "烫发案例", "造型案例", "技术练习"),
                        textField("technique", "核心技法", "例如：低层次结构、冷棕色配方"),
                        textField("sourceRecord", "来源服务记录", "填写关联服务名称或编号"),
                        choiceField("imagePermission", "照片授权范围", "仅本机保存", "待本人确认", "允许匿名展示", "允许署名展示"),
                        multilineField("technical", "技术拆解", "设计判断、分区、工具与操作要点"),
                        multilineField("notes", "作品说明与结果", "标明真实案例或练习，不将 AI 参考作为实际结果"),
                        textField("city", "拍摄 / 服务地点", "店铺或拍摄城市")));
        // Tab 0 validates the quoted amount as a non-negative decimal and tab 1 holds a phone
        // field. On tab 2 the shift end is free text, so validate does not check it.
        add("salon",
                page("salon", 0, "接待与经营",
                        "明确一单服务的人员分工、报价确认和回访责任。",
                        "新增接待单", "从一位到店客户开始安排完整服务。",
                        "到店时间", array("待接待", "报价待确认", "服务中", "待结算", "已完成", "已取消"),
                        array("customer", "assignedStylist", "quotedAmount"), array("status", "category"),
                        title("接待单名称", "例如：周女士染发接待"),
                        textField("customer", "客户姓名 / 编号", "避免填写无关个人信息"),
                        choiceField("category", "服务项目", "剪发", "染发", "烫发", "洗护", "组合项目"),
                        textField("assignedStylist", "主理发师", "负责人姓名"),
                        textField("receptionist", "接待 / 回访负责人", "前台或店长姓名"),
                        decimalField("quotedAmount", "确认报价（元）", "例如：298"),
                        multilineField("technical", "岗位分工与交接", "谁确认方案、谁操作、谁核验结果"),
                        multilineField("notes", "接待要求与异常处理", "客户要求、等待安排与处理结果"),
                        textField("city", "门店地点", "城市 / 分店")),
                page("salon", 1, "门店客户",
                        "积累客户服务偏好与跟进约定，不把档案直接当营销名单。",
                        "新增客户", "记录客户常用项目与指定服务人员。",
                        "回访时间", array("首次到店", "常客", "待回访", "已归档"),
                        array("preferredStylist", "category", "visitFrequency"), array("status", "category"),
                        title("客户姓名 / 编号", "例如：赵女士 / S021"),
                        phone("联系电话"),
                        textField("preferredStylist", "指定理发师", "姓名或未指定"),
                        choiceField("category", "常用项目", "剪发", "染烫", "洗护", "综合"),
                        textField("visitFrequency", "到店周期", "例如：每 6 周"),
                        multilineField("notes", "服务偏好与到店需求", "座位、时间、沟通与发型偏好"),
                        multilineField("technical", "团队服务注意事项", "仅记录必要交接信息"),
                        choiceField("contactPermission", "回访约定", "尚未确认", "同意服务回访", "不主动联系"),
                        textField("city", "常用门店", "城市 / 分店")),
                page("salon", 2, "团队排班",
                        "安排人员、班次与岗位；本机计划需负责人另行确认。",
                        "新增班次", "按岗位安排一位员工的值班时段。",
                        "班次开始时间", array("待确认", "已确认", "已调班", "已结束", "已取消"),
                        array("category", "shiftEnd", "station"), array("status", "category"),
                        title("员工姓名", "例如：阿杰"),
                        choiceField("category", "当班岗位", "理发师", "染烫师", "洗护助理", "前台", "店长"),
                        textField("shiftEnd", "班次结束", "例如：2026-10-11 18:00"),
                        textField("station", "服务工位", "例如：剪发位 3 / 接待台"),
                        textField("replacement", "替班 / 交接人员", "无替班可留空"),
                        multilineField("technical", "岗位交接任务", "待服务客户、耗材与需要核验的事项"),
                        multilineField("notes", "请假 / 调班说明", "记录调整原因和确认人"),
                        textField("city", "排班门店", "城市 / 分店")));

        // Tab 0 checks issueCount as a whole number and also filters by the free-text city field.
        // Tab 1 has only text and choice fields, so validate checks only its title. Tab 2 checks
        // quantity as whole and budget as decimal.
        add("chain",
                page("chain", 0, "门店巡检",
                        "记录门店负责人、经营观察与整改责任，形成复检依据。",
                        "新增门店巡检", "选择一个门店记录问题、责任人及复检约定。",
                        "巡检时间", array("待巡检", "待整改", "整改中", "待复检", "已关闭"),
                        array("manager", "category", "issueCount"), array("status", "category", "city"),
                        title("门店名称 / 编号", "例如：北京朝阳店 / BJ03"),
                        textField("manager", "门店负责人", "店长姓名"),
                        choiceField("category", "巡检主题", "服务质量", "人员培训", "卫生环境", "耗材管理", "综合巡检"),
                        numberField("issueCount", "待整改项数", "例如：3"),
                        textField("reviewer", "巡检 / 复检人", "区域经理或负责人"),
                        multilineField("notes", "观察事实与整改要求", "记录事实、整改动作和完成条件"),
                        textField("city", "门店城市 / 区域", "例如：北京 / 华北区")),
                page("chain", 1, "服务标准",
                        "管理标准版本、适用门店与完成条件，避免只有口号。",
                        "新增标准", "写清标准步骤与门店验收条件。",
                        "计划复核时间", array("草拟", "待评审", "使用中", "待修订", "已停用"),
                        array("version", "category", "applicableStores"), array("status", "category"),
                        title("标准名称", "例如：染发前确认流程"),
                        textField("version", "版本编号", "例如：V1.2"),
                        choiceField("category", "标准领域", "剪前沟通", "技术操作", "卫生清洁", "价格告知", "售后回访"),
                        textField("applicableStores", "适用门店 / 岗位", "全部门店或具体范围"),
                        textField("owner", "维护负责人", "标准负责人"),
                        multilineField("technical", "操作步骤与检查点", "逐项描述步骤及必须确认的内容"),
                        multilineField("notes", "验收条件与修订原因", "如何判断执行完成、此次为何更新"),
                        textField("city", "适用区域", "全国或指定城市")),
                page("chain", 2, "集中采购",
                        "记录需求、供应商和预算；保存计划不代表已下单。",
                        "新增采购计划", "整理门店需求与交付要求，核对后再联系供应商。",
                        "要求到货时间", array("需求收集", "待审批", "待联系供应商", "采购跟进中", "已到货", "已取消"),
                        array("supplier", "quantity", "budget"), array("status", "category"),
                        title("采购批次名称", "例如：10 月染膏集中采购"),
                        choiceField("category", "采购类别", "染烫耗材", "洗护商品", "工具设备", "门店物料"),
                        textField("supplier", "拟合作供应商", "名称与联系人另行核对"),
                        textField("storeScope", "需求门店", "门店编号及分配要求"),
                        numberField("quantity", "采购数量", "以明确单位汇总"),
                        textField("unit", "数量单位", "例如：支 / 箱 / 台"),
                        decimalField("budget", "预算金额（元）", "预计采购总额"),
                        multilineField("notes", "规格、审批与交付要求", "规格、审批人、拆单配送、验收要求"),
                        textField("city", "收货区域", "城市或仓库")));

        // Tabs 0 and 1 each pair a whole-number count with a decimal amount, both checked by
        // validate. Tab 2 holds a phone field and filters by city.
        add("supplier",
                page("supplier", 0, "供货订单",
                        "按规格、数量和收货约定跟进供货，保留售后依据。",
                        "新增供货单", "先写清商品规格与交付约定，再跟进实际发货。",
                        "约定交付时间", array("询价中", "待确认", "备货中", "已发货", "已交付", "售后中", "已取消"),
                        array("buyer", "quantity", "amount"), array("status", "category"),
                        title("供货单号 / 名称", "例如：SH20261011-01"),
                        textField("buyer", "采购门店 / 客户", "门店名或客户编号"),
                        choiceField("category", "商品类别", "染烫耗材", "洗护商品", "工具设备", "假发接发", "其他物料"),
                        textField("sku", "商品规格 / SKU", "型号、色号、容量或规格"),
                        numberField("quantity", "供货数量", "例如：24"),
                        textField("unit", "数量单位", "支 / 箱 / 台"),
                        decimalField("amount", "约定总额（元）", "核对数量、单价和运费后填写"),
                        textField("tracking", "物流 / 交接编号", "本机记录，不自动查询物流"),
                        textField("city", "收货城市 / 地点", "必要收货地址"),
                        multilineField("notes", "交付与售后约定", "批次要求、验收、缺货或损坏处理")),
                page("supplier", 1, "商品资料",
                        "沉淀规格、批次与使用资料，避免宣传替代产品事实。",
                        "新增商品", "建立 SKU 与批次资料，配套专业使用说明。",
                        "批次检查时间", array("资料待补充", "可供货", "缺货", "暂停供货", "已归档"),
                        array("sku", "stock", "unitPrice"), array("status", "category"),
                        title("商品名称", "例如：冷棕染膏 100ml"),
                        textField("sku", "SKU / 型号", "内部编号、型号或色号"),
                        choiceField("category", "商品类别", "染烫耗材", "洗护商品", "工具设备", "假发接发", "其他物料"),
                        textField("batch", "批号 / 有效期", "按包装信息真实填写"),
                        numberField("stock", "可用库存数量", "本机手工维护，不代表仓库实时库存"),
                        decimalField("unitPrice", "参考单价（元）", "明确是否含税及单位"),
                        multilineField("technical", "适用条件与操作说明", "按真实产品资料填写使用与储存条件"),
                        multilineField("notes", "规格与资料来源", "容量、材质、说明书来源"),
                        textField("city", "发货仓 / 城市", "手动填写")),
                page("supplier", 2, "门店合作",
                        "记录合作范围、账期约定与下一次跟进。",
                        "新增合作门店", "先确认门店需求和联系人，再制定合作计划。",
                        "下次跟进时间", array("初步联系", "需求确认", "合作中", "待续约", "暂停合作"),
                        array("contact", "category", "paymentTerms"), array("status", "category", "city"),
                        title("合作门店名称", "门店或连锁名称"),
                        textField("contact", "合作联系人", "本人提供的姓名 / 岗位"),
                        phone("联系电话"),
                        choiceField("category", "合作范围", "耗材供货", "设备供货", "品牌培训", "联合活动", "综合合作"),
                        textField("paymentTerms", "结算 / 账期约定", "例如：月结；只记录双方实际约定"),
                        textField("agreementRef", "协议 / 报价参考", "本机编号或文件名称"),
                        multilineField("notes", "需求与合作边界", "产品范围、服务范围、尚待确认事项"),
                        textField("city", "合作城市", "门店所在地")));

        // Tab 0 records an assessment as a choice field and tab 1 holds a phone field. Tab 2
        // checks both capacity and duration as whole numbers.
        add("mentor",
                page("mentor", 0, "带教记录",
                        "记录练习目标、观察证据和导师反馈，不把完成练习当职业认证。",
                        "新增带教", "选择一项技能，记录练习表现和下一步目标。",
                        "带教时间", array("待安排", "练习中", "待复盘", "需再练习", "已完成"),
                        array("learner", "category", "assessment"), array("status", "category"),
                        title("带教主题", "例如：渐变推剪练习"),
                        textField("learner", "学员姓名 / 编号", "内部学习编号即可"),
                        textField("mentorName", "带教导师", "实际指导人员"),
                        choiceField("category", "技能方向", "剪发基础", "染发技术", "烫发技术", "造型设计", "服务沟通"),
                        choiceField("assessment", "练习评价", "待评估", "需指导", "基本掌握", "独立练习达标"),
                        multilineField("technical", "操作观察与纠正", "分区、角度、手法与实际问题"),
                        multilineField("notes", "学习目标与下一次练习", "目标、练习材料和复盘事项"),
                        textField("city", "教学地点", "学校 / 门店")),
                page("mentor", 1, "学员成长",
                        "记录技能基础、阶段目标和学习安排。",
                        "新增学员", "为学员建立学习目标与技能证据。",
                        "成长复盘时间", array("待入学", "学习中", "待评估", "已结课", "已归档"),
                        array("category", "learningGoal", "assignedMentor"), array("status", "category"),
                        title("学员姓名 / 编号", "例如：小林 / M012"),
                        phone("学员联系电话"),
                        choiceField("category", "当前阶段", "零基础", "助理阶段", "独立操作阶段", "进阶提升"),
                        textField("assignedMentor", "负责导师", "负责跟进的导师"),
                        textField("learningGoal", "阶段目标", "例如：独立完成基础短发"),
                        multilineField("technical", "已掌握技能与证据", "具体练习记录或作品编号"),
                        multilineField("notes", "学习安排与待提升事项", "排课、薄弱项与学员反馈"),
                        textField("city", "学习城市 / 校区", "手动填写")),
                page("mentor", 2, "课程计划",
                        "把课程目标、容量和实操材料落实到一节课。",
                        "新增课程", "写清课程大纲与结课评估方式。",
                        "开课时间", array("筹备中", "待确认", "可报名记录", "授课中", "已结束", "已取消"),
                        array("teacher", "capacity", "duration"), array("status", "category"),
                        title("课程名称", "例如：商业短发结构课"),
                        choiceField("category", "课程方向", "剪发", "染发", "烫发", "造型", "经营与服务"),
                        textField("teacher", "授课老师", "实际授课人员"),
                        numberField("capacity", "计划人数", "例如：12"),
                        numberField("duration", "课程时长（分钟）", "例如：180"),
                        multilineField("technical", "大纲与实操材料", "教学步骤、工具、练习材料"),
                        multilineField("notes", "适合人群与评估方式", "基础要求、结课任务；本机记录不自动招生"),
                        textField("city", "上课地点", "校区 / 门店 / 线上安排")));

        // Tab 0 validates the fee as a decimal. Tab 1 filters by its scope choice. On tab 2 the
        // shoot end is plain text.
        add("creator",
                page("creator", 0, "合作项目",
                        "写清交付、报酬和合作方责任，让创作合作有明确边界。",
                        "新增合作项目", "从一项交付任务开始记录合作。",
                        "交付期限", array("洽谈中", "待确认", "制作中", "待验收", "已完成", "已取消"),
                        array("partner", "category", "fee"), array("status", "category"),
                        title("项目名称", "例如：秋季短发拍摄"),
                        textField("partner", "合作方", "品牌、门店或摄影团队"),
                        choiceField("category", "合作形式", "内容制作", "模特拍摄", "品牌活动", "教程创作"),
                        multilineField("deliverables", "交付内容与数量", "图片数量、视频时长、发布范围"),
                        decimalField("fee", "约定报酬（元）", "双方已确认金额；未确认可留空"),
                        textField("reviewContact", "验收负责人", "姓名 / 团队"),
                        multilineField("notes", "分工、修改与付款约定", "修改轮次、素材提供、付款条件"),
                        textField("city", "项目地点", "城市 / 场地")),
                page("creator", 1, "作品授权",
                        "区分素材保存、使用授权和实际发布，记录撤回处理。",
                        "新增授权记录", "先核对素材来源、被拍摄者与使用范围。",
                        "授权截止 / 复核时间", array("待确认", "授权有效", "待续期", "已到期", "已撤回"),
                        array("rightsHolder", "scope", "channel"), array("status", "category", "scope"),
                        title("作品 / 素材名称", "例如：短发教程人物照片"),
                        choiceField("category", "素材类型", "人物照片", "视频", "教程图文", "设计素材"),
                        textField("rightsHolder", "权利人 / 授权人", "真实授权人，不默认拍摄者拥有全部权利"),
                        choiceField("scope", "使用范围", "仅本机保存", "指定渠道展示", "指定商业合作", "待确认"),
                        textField("channel", "授权渠道 / 合作方", "明确平台、账户或合作项目"),
                        textField("evidence", "授权凭据参考", "文件名、日期或本人确认记录"),
                        multilineField("notes", "期限、署名与撤回约定", "授权边界、是否可修改、撤回后处理"),
                        textField("city", "素材来源地点", "拍摄或取得地点")),
                page("creator", 2, "拍摄档期",
                        "落实时间、团队和场地，避免只有一个日历标题。",
                        "新增拍摄档期", "安排一场拍摄，并确认团队到场与准备事项。",
                        "拍摄开始时间", array("拟定", "待团队确认", "已确认", "已拍摄", "已改期", "已取消"),
                        array("model", "shootEnd", "venue"), array("status", "category"),
                        title("拍摄主题", "例如：复古卷发封面"),
                        choiceField("category", "拍摄类型", "作品拍摄", "品牌拍摄", "教程拍摄", "活动记录"),
                        textField("model", "模特 / 出镜人", "必要姓名或编号"),
                        textField("team", "摄影与造型团队", "人员及分工"),
                        textField("venue", "具体场地", "棚、店铺或会面地点"),
                        textField("shootEnd", "预计结束时间", "例如：2026-10-11 17:00"),
                        multilineField("notes", "服装、造型与到场准备", "道具、造型方案、到场要求"),
                        textField("city", "拍摄城市", "手动填写")));

        // Tab 0 filters by city. Tab 1 holds a phone field and checks experienceYears as a whole
        // number. Tab 2 has no numeric fields.
        add("talent",
                page("talent", 0, "职位管理",
                        "明确岗位职责、薪酬方式与面试要求；保存不代表已公开招聘。",
                        "新增职位", "填写真实岗位条件，再联系合适候选人。",
                        "计划到岗时间", array("草拟", "招聘中", "面试中", "已录用", "已关闭"),
                        array("employer", "category", "compensation"), array("status", "category", "city"),
                        title("职位名称", "例如：资深染发师"),
                        textField("employer", "招聘门店 / 组织", "实际用工或合作方"),
                        choiceField("category", "岗位类别", "理发师", "染烫师", "助理", "前台", "店长", "导师"),
                        textField("compensation", "薪酬 / 合作方式", "范围、底薪、提成或租位条件"),
                        textField("workHours", "工作时间与休息", "班次、休息日和调整方式"),
                        multilineField("requirements", "技能与经验要求", "可验证技能、服务能力与所需经验"),
                        multilineField("notes", "职责与面试材料", "日常职责、作品材料及联系办法"),
                        textField("city", "工作城市 / 门店", "明确服务地点")),
                page("talent", 1, "技能履历",
                        "用真实作品和经历描述能力，不自动宣称认证或排名。",
                        "新增履历", "记录一位人才的技能与可核验作品。",
                        "履历复核时间", array("草稿", "待补作品", "可联系", "已入职", "已归档"),
                        array("category", "experienceYears", "portfolioRef"), array("status", "category", "city"),
                        title("人才姓名 / 编号", "本人姓名或候选人编号"),
                        phone("联系电话"),
                        choiceField("category", "主要岗位", "理发师", "染烫师", "助理", "前台", "店长", "导师"),
                        numberField("experienceYears", "从业年数", "按实际经历填写整数"),
                        textField("portfolioRef", "作品 / 技能证据", "作品名称或本机参考编号"),
                        multilineField("technical", "专业技能与熟悉工具", "具体技法、设备和适用服务"),
                        multilineField("notes", "经历与求职意向", "经历、期望岗位、可到岗时间"),
                        textField("city", "期望工作城市", "手动填写")),
                page("talent", 2, "面试计划",
                        "落实面试双方、技能考察和结论，保存不等于通知已送达。",
                        "新增面试", "安排候选人和面试官，并记录考察标准。",
                        "面试时间", array("待联系", "时间已确认", "待评估", "通过", "未通过", "已取消"),
                        array("candidate", "interviewer", "category"), array("status", "category"),
                        title("面试主题 / 职位", "例如：染发师二面"),
                        textField("candidate", "候选人", "姓名 / 履历编号"),
                        textField("interviewer", "面试官", "实际负责人"),
                        choiceField("category", "面试形式", "到店面谈", "电话沟通", "线上面谈", "实操考察"),
                        multilineField("technical", "实操任务与评价标准", "目标、时长、材料与评分依据"),
                        multilineField("notes", "面试结论与后续动作", "观察事实、待确认条件、反馈安排"),
                        textField("city", "面试地点 / 联络方式", "城市、门店或线上方式")));

        // Tab 0 adds an attachment choice, tab 1 holds a phone field, and tab 2 checks
        // intervalDays as a whole number.
        add("wig",
                page("wig", 0, "适配方案",
                        "以尺寸、材质和固定方式记录适配，便于定制和维护。",
                        "新增适配方案", "记录客户目标和测量信息，再确认选材。",
                        "试戴 / 确认时间", array("待测量", "待试戴", "方案待确认", "制作中", "已交付", "已取消"),
                        array("customer", "category", "material"), array("status", "category"),
                        title("适配方案名称", "例如：林女士日常假发"),
                        textField("customer", "客户姓名 / 编号", "必要姓名或内部编号"),
                        choiceField("category", "方案类型", "整顶假发", "局部发片", "接发", "发量补充"),
                        textField("measurements", "尺寸 / 分区测量", "头围、覆盖区域或接发分区"),
                        textField("material", "材质 / 长度 / 色号", "按实际选材填写"),
                        choiceField("attachment", "固定方式", "待确认", "夹扣", "胶贴", "编织 / 接发固定", "其他"),
                        multilineField("technical", "适配与制作要点", "分缝、密度、修剪和安装要求"),
                        multilineField("notes", "使用场景与目标", "舒适度、造型、打理时间及待确认项"),
                        textField("city", "服务地点", "城市 / 门店")),
                page("wig", 1, "客户适配档案",
                        "保存当前佩戴信息与护理偏好，支持长期维护。",
                        "新增客户档案", "记录已交付产品和本人反馈。",
                        "下次适配复查", array("新客户", "适配中", "日常维护", "待跟进", "已归档"),
                        array("productRef", "category", "comfortFeedback"), array("status", "category"),
                        title("客户姓名 / 编号", "例如：王女士 / W019"),
                        phone("联系电话"),
                        choiceField("category", "当前产品", "整顶假发", "局部发片", "接发", "发量补充"),
                        textField("productRef", "产品 / 方案编号", "关联适配方案、订单或产品"),
                        textField("comfortFeedback", "舒适与佩戴反馈", "松紧、易脱落、本人实际感受"),
                        multilineField("technical", "安装 / 调整记录", "固定位置、调整内容和日期"),
                        multilineField("notes", "使用习惯与维护偏好", "清洁频率、佩戴场景与沟通约定"),
                        textField("city", "常用服务城市", "手动填写")),
                page("wig", 2, "维护计划",
                        "把清洁、修剪、固定件更换和复查落实到具体产品。",
                        "新增维护计划", "选择产品及维护项目，记录完成情况。",
                        "维护时间", array("待联系", "已确认", "维护中", "已完成", "已取消"),
                        array("productRef", "category", "intervalDays"), array("status", "category"),
                        title("维护单名称", "例如：W019 发片清洁"),
                        textField("customer", "客户姓名 / 编号", "使用内部编号即可"),
                        textField("productRef", "产品 / 方案编号", "需要维护的产品"),
                        choiceField("category", "维护项目", "清洁护理", "造型修剪", "固定件更换", "接发调整", "适配复查"),
                        numberField("intervalDays", "建议维护间隔（天）", "结合材质与实际使用确认"),
                        multilineField("technical", "维护操作与检查结果", "实际完成步骤、磨损及固定情况"),
                        multilineField("notes", "居家打理与下次事项", "可执行的护理建议"),
                        textField("city", "维护地点", "城市 / 门店")));

        // Tab 1 holds a phone field and filters by its contact-permission choice. Tab 2 checks
        // intervalDays as a whole number and offers a check-in choice.
        add("care",
                page("care", 0, "护理记录",
                        "记录消费类洗护与舒适反馈，不填写诊断或治疗承诺。",
                        "新增护理记录", "记录实际护理步骤和本人体验。",
                        "护理时间", array("待沟通", "项目已确认", "护理中", "待回访", "已完成", "已取消"),
                        array("customer", "category", "comfort"), array("status", "category"),
                        title("护理记录名称", "例如：陈女士清洁洗护"),
                        textField("customer", "客户姓名 / 编号", "仅必要信息"),
                        choiceField("category", "消费护理项目", "日常清洁", "保湿护理", "造型后护理", "舒适洗护"),
                        textField("products", "使用商品与批次", "产品名称、必要批次和资料来源"),
                        choiceField("comfort", "本人舒适反馈", "尚未反馈", "舒适", "一般", "不适已停止"),
                        multilineField("technical", "实际护理步骤", "产品用量、操作时长与实际步骤"),
                        multilineField("notes", "本人诉求与护理反馈", "不填写疾病判断；不适时记录停止及建议咨询专业机构"),
                        textField("city", "护理地点", "城市 / 门店")),
                page("care", 1, "护理客户",
                        "记录日常洗护习惯与本人提供的注意事项。",
                        "新增护理客户", "从日常习惯和沟通需求建立非医疗档案。",
                        "回访时间", array("首次咨询", "日常护理", "待回访", "暂停护理", "已归档"),
                        array("category", "washRoutine", "contactPermission"), array("status", "category", "contactPermission"),
                        title("客户姓名 / 编号", "例如：C018"),
                        phone("联系电话"),
                        choiceField("category", "主要护理目标", "清洁", "保湿", "易打理", "提升舒适度"),
                        textField("washRoutine", "日常洗护习惯", "洗护频率与常用商品"),
                        multilineField("technical", "本人提供的使用注意事项", "对商品不适的本人反馈；不推断病症"),
                        multilineField("notes", "偏好与待跟进问题", "温度、力度、使用体验与反馈安排"),
                        choiceField("contactPermission", "回访约定", "尚未确认", "同意服务回访", "不主动联系"),
                        textField("city", "常用服务城市", "手动填写")),
                page("care", 2, "护理计划",
                        "规划消费类护理频率和可观察体验，避免医疗疗程暗示。",
                        "新增护理计划", "确定护理频率和回访方式，按实际反馈调整。",
                        "下次护理时间", array("拟定", "待本人确认", "执行中", "待回顾", "已结束", "已暂停"),
                        array("category", "intervalDays", "checkInMethod"), array("status", "category"),
                        title("护理计划名称", "例如：日常洗护跟进"),
                        textField("customer", "客户姓名 / 编号", "关联本机客户记录"),
                        choiceField("category", "计划目标", "清洁习惯", "保湿打理", "造型维护", "舒适度观察"),
                        numberField("intervalDays", "护理间隔（天）", "结合实际需求，不预设治疗周期"),
                        choiceField("checkInMethod", "回访方式", "到店反馈", "本人主动联系", "约定电话回访"),
                        multilineField("technical", "每次操作与商品约定", "只记录消费类护理安排"),
                        multilineField("notes", "体验观察与暂停条件", "本人反馈、不适暂停、必要时建议专业咨询"),
                        textField("city", "计划服务地点", "城市 / 门店")));

        // Tab 0 holds a phone field. Tab 1 filters by its scope choice. Tab 2 keeps the shift end
        // as free text.
        add("institution",
                page("institution", 0, "机构预约记录",
                        "只管理本机联络计划，需本人与机构另行确认；不接入诊疗。",
                        "新增机构预约", "写清机构与预约诉求，再主动核对时间。",
                        "预约时间", array("待联系", "机构已确认", "已到访", "已改期", "已取消"),
                        array("institutionName", "category", "contact"), array("status", "category"),
                        title("预约名称", "例如：专业机构咨询安排"),
                        textField("institutionName", "机构名称", "实际机构，不代表平台认证"),
                        textField("contact", "机构联络人 / 部门", "核对实际联系方式"),
                        phone("机构联系电话"),
                        choiceField("category", "预约目的", "专业咨询", "资料沟通", "随访联络", "其他预约"),
                        multilineField("notes", "联络诉求与准备材料", "只记录必要摘要，不填写 AI 诊断"),
                        textField("city", "机构城市 / 地址", "本人核对的地点")),
                page("institution", 1, "授权摘要",
                        "明确资料、接收方和使用目的；本机记录不代表授权已送达。",
                        "新增授权摘要", "记录本人确认的授权边界，分享前另行核对。",
                        "授权复核 / 截止时间", array("待本人确认", "本人已确认", "待复核", "已到期", "已撤回"),
                        array("recipient", "scope", "purpose"), array("status", "category", "scope"),
                        title("授权事项名称", "例如：咨询前资料摘要"),
                        textField("subject", "资料本人 / 编号", "本人或具有授权依据的对象"),
                        textField("recipient", "指定接收机构 / 人员", "限制具体接收方"),
                        choiceField("category", "资料类型", "预约信息", "本人描述摘要", "本人提供照片", "其他必要资料"),
                        choiceField("scope", "授权范围", "尚未确认", "仅指定咨询", "仅指定资料核对", "本人注明其他范围"),
                        textField("purpose", "使用目的", "不填写泛化永久使用"),
                        textField("evidence", "本人确认依据", "确认日期、文件或本机参考编号"),
                        multilineField("notes", "资料清单与撤回说明", "只包含必要资料；已下载副本无法保证收回"),
                        textField("city", "接收机构城市", "手动填写")),
                page("institution", 2, "机构联络排班",
                        "记录预约联络和协调岗位，不作为诊疗排班系统。",
                        "新增联络班次", "安排联络负责人及交接事项。",
                        "班次开始时间", array("拟定", "待负责人确认", "已确认", "已结束", "已取消"),
                        array("category", "shiftEnd", "institutionName"), array("status", "category"),
                        title("联络负责人", "本人姓名 / 内部编号"),
                        textField("institutionName", "机构名称", "实际服务机构"),
                        choiceField("category", "联络岗位", "预约联络", "授权资料核对", "随访联络", "现场协调"),
                        textField("shiftEnd", "班次结束时间", "例如：2026-10-11 18:00"),
                        textField("handoverTo", "交接负责人", "实际接班人员"),
                        multilineField("notes", "待联络事项与交接", "不包含无关诊疗细节"),
                        textField("city", "工作地点", "城市 / 机构")));

        // Tabs 0 and 1 filter by an extra choice field (priority and severity). Tab 2 holds a
        // phone field and filters by its verification choice.
        add("operations",
                page("operations", 0, "问题工单",
                        "记录事实、处理责任和反馈结果，不暗示已提交给远程平台。",
                        "新增本机工单", "把问题事实和处理动作分开记录。",
                        "计划跟进时间", array("待核实", "处理中", "待当事人反馈", "已解决", "已关闭"),
                        array("category", "priority", "owner"), array("status", "category", "priority"),
                        title("工单主题", "例如：预约信息沟通问题"),
                        choiceField("category", "问题类型", "预约沟通", "服务争议", "资料授权", "内容反馈", "工具使用"),
                        choiceField("priority", "优先级", "普通", "需尽快跟进", "涉及资料授权"),
                        textField("relatedParty", "相关方 / 记录编号", "必要姓名或组织编号"),
                        textField("owner", "处理负责人", "实际跟进人员"),
                        textField("evidence", "事实证据参考", "记录编号、照片或本人反馈"),
                        multilineField("notes", "事实、处理动作与结论", "标明信息来源，勿把未核实陈述作事实"),
                        textField("city", "涉及城市", "可留空")),
                page("operations", 1, "质量事项",
                        "使用明确观察与整改条件，不生成虚假认证或全国排名。",
                        "新增质量事项", "指定检查项、责任方和复核条件。",
                        "复核时间", array("待检查", "待整改", "整改中", "待复核", "已通过复核", "已关闭"),
                        array("category", "responsibleParty", "severity"), array("status", "category", "severity"),
                        title("质量事项名称", "例如：剪前报价告知检查"),
                        choiceField("category", "质量领域", "剪前确认", "价格告知", "记录完整性", "回访服务", "素材授权"),
                        textField("responsibleParty", "责任门店 / 人员", "实际承担整改的一方"),
                        choiceField("severity", "跟进程度", "常规改进", "重点跟进", "暂停相关展示待核实"),
                        textField("reviewer", "复核人员", "实际核验人"),
                        multilineField("technical", "检查标准与验收条件", "明确何种证据能证明完成"),
                        multilineField("notes", "观察事实与整改记录", "事实来源、处理动作、复核结果"),
                        textField("city", "检查地点", "城市 / 门店")),
                page("operations", 2, "伙伴管理",
                        "记录合作方身份、范围和核验事项；创建记录不等于认证。",
                        "新增伙伴记录", "先记录合作范围与待核验事项，再确认合作。",
                        "下次合作复核", array("初步联系", "资料待核对", "合作中", "待续约", "已暂停", "已结束"),
                        array("category", "contact", "verification"), array("status", "category", "verification"),
                        title("伙伴组织名称", "实际门店、品牌、学校或机构"),
                        choiceField("category", "伙伴类型", "门店 / 连锁", "品牌 / 供应商", "学校 / 导师", "创作团队", "专业机构"),
                        textField("contact", "合作联系人", "实际联络人"),
                        phone("联系电话"),
                        choiceField("verification", "资料核对状态", "尚未核对", "部分资料已核对", "本机人工核对完成", "待更新资料"),
                        textField("agreementRef", "合作协议参考", "本机编号或文件名称"),
                        multilineField("notes", "合作范围与待确认事项", "职责、期限、核对依据与退出安排"),
                        textField("city", "伙伴所在城市", "手动填写")));
    }

    /**
     * Private, so the class serves only as a static catalog and cannot be instantiated.
     */
    private ProfessionalSpec() {
    }

    /**
     * Returns null for an unknown workspace id or a tab outside 0 to 2.
     */
    public static Page get(String workspaceId, int tab) {
        // A null id is allowed and simply finds nothing, because the map is a LinkedHashMap.
        Page[] pages = PAGES.get(workspaceId);
        // The upper bound of 2 is valid because add rejects any workspace that does not have
        // exactly three pages, so pages[tab] cannot go out of range.
        return pages == null || tab < 0 || tab > 2 ? null : pages[tab];
    }

    /**
     * Flattens the catalog in workspace order and then tab order. The eleven workspaces declared
     * here give 33 pages.
     */
    public static List<Page> all() {
        // Builds a new list on each call; only the list is read-only, and the Page objects in it
        // are the shared catalog instances.
        ArrayList<Page> result = new ArrayList<>();
        for (Page[] pages : PAGES.values()) {
            Collections.addAll(result, pages);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * A single-line, optional free-text field with no options.
     */
    private static Field textField(String key, String label, String hint) {
        return new Field(key, label, hint, TEXT, 1, false, array());
    }

    /**
     * Always uses key "title" and is the only factory that marks a field required; the Page
     * constructor relies on it being passed first.
     */
    private static Field title(String label, String hint) {
        return new Field("title", label, hint, TEXT, 1, true, array());
    }

    /**
     * Same as textField but with 3 lines; validate treats it as plain text.
     */
    private static Field multilineField(String key, String label, String hint) {
        return new Field(key, label, hint, TEXT, 3, false, array());
    }

    /**
     * Optional, but when filled validate requires a finite, non-negative whole number.
     */
    private static Field numberField(String key, String label, String hint) {
        return new Field(key, label, hint, NUMBER, 1, false, array());
    }

    /**
     * Optional, but when filled validate requires a finite, non-negative number, fractions
     * allowed.
     */
    private static Field decimalField(String key, String label, String hint) {
        return new Field(key, label, hint, DECIMAL, 1, false, array());
    }

    /**
     * Key and hint are fixed, so a page can hold only one phone field before field(String) and
     * validate would see a repeated key.
     */
    private static Field phone(String label) {
        return new Field("phone", label, "由本人提供，主动联系前核对", PHONE, 1, false, array());
    }

    /**
     * The options come from the varargs and are cloned by the Field constructor; the hint is a
     * fixed prefix plus the label, and inputType stays TEXT.
     */
    private static Field choiceField(String key, String label, String... options) {
        return new Field(key, label, "选择" + label, TEXT, 1, false, options);
    }

    /**
     * Passes its arguments straight to the Page constructor; that constructor needs a non-empty
     * status array, a non-null schedule label and at least one field.
     */
    private static Page page(String workspaceId, int tab, String title, String description,
                             String actionLabel, String emptyHint, String scheduleLabel,
                             String[] statusOptions, String[] summaryKeys, String[] filterKeys,
                             Field... fields) {
        return new Page(workspaceId, tab, title, description, actionLabel, emptyHint,
                scheduleLabel, statusOptions, summaryKeys, filterKeys, fields);
    }

    /**
     * Runs only from the static initializer. A page count other than three throws there and stops
     * the class from loading, so a later get never sees a short array.
     */
    private static void add(String workspaceId, Page... pages) {
        if (pages.length != 3) {
            throw new IllegalArgumentException("Each workspace requires three pages");
        }
        // The varargs array is stored as given and holds pages in argument order; adding the same
        // id twice would replace the earlier pages.
        PAGES.put(workspaceId, pages);
    }

    /**
     * Returns the varargs array unchanged; with no arguments it yields an empty array, which the
     * factories use for fields without options.
     */
    private static String[] array(String... values) {
        return values;
    }
}
