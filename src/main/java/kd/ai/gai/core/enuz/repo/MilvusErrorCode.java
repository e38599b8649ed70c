/*
 * Milvus status codes paired with display translations. forNumber and getValueTranslation look up
 * an int code in a cached array. The two differ only when nothing matches: one returns the Unknown
 * constant, the other returns a fixed message string.
 */
package kd.ai.gai.core.enuz.repo;

public enum MilvusErrorCode {
    //common error
    Success(0,"成功"),
    UnexpectedError(1,"未知错误"),
    ConnectFailed(2,"连接失败"),
    PermissionDenied(3,"没有权限"),
    CollectionNotExists(4,"集合不存在"),
    IllegalArgument(5,"非法的参数"),
    IllegalDimension(7,"非法的维度"),
    IllegalIndexType(8,"非法的索引类型"),
    IllegalCollectionName(9,"非法的集合名称"),
    IllegalTOPK(10,"非法的TopK值"),
    IllegalRowRecord(11,"非法的行记录"),
    IllegalVectorID(12,"非法的向量ID"),
    IllegalSearchResult(13,"非法的搜索结果"),
    FileNotFound(14,"文件未找到"),
    MetaFailed(15,"元数据操作失败"),
    CacheFailed(16,"缓存失败"),
    CannotCreateFolder(17,"无法创建文件夹"),
    CannotCreateFile(18,"无法创建文件"),
    CannotDeleteFolder(19,"无法删除文件夹"),
    CannotDeleteFile(20,"无法删除文件"),
    BuildIndexError(21,"索引构建错误"),
    IllegalNLIST(22,"非法NLIST值"),
    IllegalMetricType(23,"非法度量类型"),
    OutOfMemory(24,"内存不足"),
    IndexNotExist(25,"索引不存在"),
    EmptyCollection(26,"空集合"),

    UpdateImportTaskFailure(27,"更新导入任务失败"),
    CollectionNameNotFound(28,"集合名称未找到"),
    CreateCredentialFailure(29,"创建凭据失败"),
    UpdateCredentialFailure(30,"更新凭据失败"),
    DeleteCredentialFailure(31,"删除凭据失败"),
    GetCredentialFailure(32,"获取凭据失败"),
    ListCredUsersFailure(33,"列出凭据用户失败"),
    GetUserFailure(34,"获取用户失败"),
    CreateRoleFailure(35,"创建角色失败"),
    DropRoleFailure(36,"删除角色失败"),
    OperateUserRoleFailure(37,"操作用户角色失败"),
    SelectRoleFailure(38,"选择角色失败"),
    SelectUserFailure(39,"选择用户失败"),
    SelectResourceFailure(40,"选择资源失败"),
    OperatePrivilegeFailure(41,"操作权限失败"),
    SelectGrantFailure(42,"选择授予权限失败"),
    RefreshPolicyInfoCacheFailure(43,"刷新策略信息缓存失败"),
    ListPolicyFailure(44,"列出策略失败"),
    NotShardLeader(45,"非分片领导者"),
    NoReplicaAvailable(46,"无可用副本"),
    SegmentNotFound(47,"分段未找到"),
    ForceDeny(48,"强制拒绝"),
    RateLimit(49,"速率限制"),
    NodeIDNotMatch(50,"节点ID不匹配"),
    UpsertAutoIDTrue(51,"AutoID为true时Upsert"),
    InsufficientMemoryToLoad(52,"加载内存不足"),
    MemoryQuotaExhausted(53,"内存配额耗尽"),
    DiskQuotaExhausted(54,"磁盘配额耗尽"),
    TimeTickLongDelay(55,"时间戳延迟过长"),
    NotReadyServe(56,"未准备好提供服务"),
    NotReadyCoordActivating(57,"协调者未激活"),
    NotFoundTSafer(58,"未找到TSafer"),
    // Collection state
    DataCoordNA(100,"数据协调器不可用"),
    // Operation request conflict
    DDRequestRace(1000,"请求竞争"),


    // Client error
    RpcError(-1,"Rpc错误"),
    ClientNotConnected(-2,"客户端未连接"),
    Unknown(-3,"未知错误"),
    VersionMismatch(-4,"版本不匹配"),
    ParamError(-5,"参数错误"),
    IllegalResponse(-6,"非法响应");


    private final int value;
    private final String translation;
    /**
     * Cached once, because values() builds a new array on every call. Both lookups scan this copy.
     */
    private static final MilvusErrorCode[] VALUES = values();

    public int getValue() {
        return value;
    }
    public String getTranslation() {
        return translation;
    }
    /**
     * Linear scan for an exact match. An unmatched code such as 6 or 99 returns Unknown (-3), so
     * the caller cannot tell the fallback apart from a real -3.
     */
    public static MilvusErrorCode forNumber(int value) {
        for (MilvusErrorCode milvusErrorCode : VALUES) {
            if(milvusErrorCode.getValue() == value){
                return milvusErrorCode;
            }
        }
        return Unknown;
    }
    /**
     * Unlike forNumber(value).getTranslation(), an unmatched code returns its own fallback text
     * rather than Unknown's translation.
     */
    public static String getValueTranslation(int value) {
        for (MilvusErrorCode milvusErrorCode : VALUES) {
            if(milvusErrorCode.getValue() == value){
                return milvusErrorCode.getTranslation();
            }
        }
        return "未知的错误码";
    }

    MilvusErrorCode(int value, String translation)
    {
        this.value = value;
        this.translation = translation;
    }
};
